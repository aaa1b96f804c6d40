/*
 * Stand-in for SystemUI's generated R: the view ids of the status-bar layout that the module looks
 * up by name (Resources.getIdentifier(name, "id", "com.android.systemui")). SystemUIApplication's
 * resources answer those look-ups from here; the stand-in status-bar views carry these ids.
 */
package com.android.systemui;

public final class R {
    public static final class id {
        public static final int status_bar_contents = 0x7f0b0001;
        public static final int status_bar_start_side_container = 0x7f0b0002;
        public static final int status_bar_end_side_container = 0x7f0b0003;
        public static final int status_bar_end_side_content = 0x7f0b0004;
        public static final int statusIcons = 0x7f0b0005;
        public static final int notification_icon_area = 0x7f0b0006;
        public static final int clock = 0x7f0b0007;
        public static final int battery = 0x7f0b0008;
        public static final int mobile_combo_real = 0x7f0b0009;
        public static final int mobile_signal = 0x7f0b000a;
        public static final int mobile_type = 0x7f0b000b;
        public static final int mobile_roaming = 0x7f0b000c;
        public static final int data_inout = 0x7f0b000d;
        public static final int wifi_left = 0x7f0b000e;
        public static final int wifi_signal = 0x7f0b000f;
        public static final int wifi_inout = 0x7f0b0010;

        /** The id named, or 0 (as Resources.getIdentifier answers an unknown name). */
        public static int named(String name) {
            try {
                return id.class.getField(name).getInt(null);
            } catch (ReflectiveOperationException e) {
                return 0;
            }
        }
    }
}
