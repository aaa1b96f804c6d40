/*
 * Stand-in for SystemUI's keyguard transition state, passed with each progress update.
 */
package com.android.systemui.keyguard.shared.model;

public enum TransitionState {
    STARTED,
    RUNNING,
    FINISHED,
    CANCELED,
}
