/*
 * Stand-in for SystemUI's keyguard transition request: the states it goes from and to
 * (AodHandoffHook calls getFrom and getTo).
 */
package com.android.systemui.keyguard.shared.model;

public final class TransitionInfo {
    private final KeyguardState from;
    private final KeyguardState to;

    public TransitionInfo(KeyguardState from, KeyguardState to) {
        this.from = from;
        this.to = to;
    }

    public KeyguardState getFrom() {
        return from;
    }

    public KeyguardState getTo() {
        return to;
    }
}
