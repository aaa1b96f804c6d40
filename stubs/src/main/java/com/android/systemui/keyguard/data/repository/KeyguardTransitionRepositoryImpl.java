/*
 * Stand-in for SystemUI's keyguard transition repository. startTransition and updateTransition
 * are Kotlin suspend functions in the host (hence the Continuation parameter); AodHandoffHook hooks
 * both and a caller reaches them through the stand-in framework. The repository keeps the running
 * transition, its id, progress and state.
 */
package com.android.systemui.keyguard.data.repository;

import com.android.systemui.keyguard.shared.model.TransitionInfo;
import com.android.systemui.keyguard.shared.model.TransitionState;

import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class KeyguardTransitionRepositoryImpl {
    private TransitionInfo current;
    private UUID currentId;
    private float progress;
    private TransitionState state = TransitionState.FINISHED;

    /** Starts a transition and returns its id. */
    public Object startTransition(TransitionInfo info, Continuation<? super UUID> continuation) {
        current = info;
        currentId = UUID.randomUUID();
        progress = 0f;
        state = TransitionState.STARTED;
        return currentId;
    }

    /** Moves the running transition; an update for another id is ignored. */
    public Object updateTransition(UUID id, float value, TransitionState state, Continuation<? super Unit> continuation) {
        if (id.equals(currentId)) {
            progress = value;
            this.state = state;
        }
        return Unit.INSTANCE;
    }
}
