/*
 * Stand-in for SystemUI's swipe helper. ParticleDissolveHook resolves the class and hooks the
 * dismiss gestures it declares; this stand-in declares none, so rows are dismissed through
 * ExpandableNotificationRow.performDismiss.
 */
package com.android.systemui;

public class SwipeHelper {
}
