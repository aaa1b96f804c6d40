/*
 * Drives SystemUI keyguard transitions by calling the repository's methods through the framework,
 * so the module's hooks see them. It then reads the edge and progress that the handoff bridge's
 * clock reports.
 */
package com.alvidex.liquidglass.hook

import com.alvidex.liquidglass.engine.TransitionEdge
import com.android.systemui.keyguard.data.repository.KeyguardTransitionRepositoryImpl
import com.android.systemui.keyguard.shared.model.KeyguardState
import com.android.systemui.keyguard.shared.model.TransitionInfo
import com.android.systemui.keyguard.shared.model.TransitionState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class AodHandoffHookTest {
    @Test
    fun aodToLockTransitionDrivesTheBridgeEdgeAndProgress() {
        val framework = bootSystemUi("alive_aod_handoff")
        val repo = KeyguardTransitionRepositoryImpl()
        val type = KeyguardTransitionRepositoryImpl::class.java
        // On the JVM a suspend function takes a trailing Continuation, so both lookups list that
        // parameter and a no-op continuation is passed on each call.
        val continuation = Continuation<Any?>(EmptyCoroutineContext) {}
        val start = type.getDeclaredMethod("startTransition", TransitionInfo::class.java, Continuation::class.java)
        val update = type.getDeclaredMethod(
            "updateTransition", UUID::class.java, Float::class.javaPrimitiveType, TransitionState::class.java, Continuation::class.java,
        )
        // startTransition returns the transition's UUID. updateTransition needs that UUID to
        // report progress for the same transition.
        val id = framework.invoke(start, repo, TransitionInfo(KeyguardState.AOD, KeyguardState.LOCKSCREEN), continuation)
        // Progress 0.4 while RUNNING should reach the bridge as t = 0.4 on the AOD_TO_LOCK edge.
        framework.invoke(update, repo, id, 0.4f, TransitionState.RUNNING, continuation)

        // bridgeOrNull is non-null only once the hook has created the bridge, so a failure here
        // means no transition reached it.
        val clock = AodHandoffHook.bridgeOrNull()!!.clock.state()
        assertEquals(TransitionEdge.AOD_TO_LOCK, clock.edge)
        assertEquals(0.4f, clock.t, 1e-6f)

        // 解锁：SystemUI 把已解锁状态叫 GONE
        val unlock = framework.invoke(start, repo, TransitionInfo(KeyguardState.LOCKSCREEN, KeyguardState.GONE), continuation)
        // The second transition gets its own id. Its progress 0.7 replaces the earlier state on
        // the new edge.
        framework.invoke(update, repo, unlock, 0.7f, TransitionState.RUNNING, continuation)
        val home = AodHandoffHook.bridgeOrNull()!!.clock.state()
        assertEquals(TransitionEdge.LOCK_TO_HOME, home.edge)
        assertEquals(0.7f, home.t, 1e-6f)
    }
}
