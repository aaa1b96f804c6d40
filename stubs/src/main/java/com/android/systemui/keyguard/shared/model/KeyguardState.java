/*
 * Stand-in for SystemUI's keyguard states, the ends of a keyguard transition (AodHandoffHook reads
 * their names).
 */
package com.android.systemui.keyguard.shared.model;

public enum KeyguardState {
    DOZING,
    AOD,
    LOCKSCREEN,
    GONE,
}
