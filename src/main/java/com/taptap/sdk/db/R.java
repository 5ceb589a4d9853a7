package com.taptap.sdk.db;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int tap_event_switch_tips = 0x7f08000e;
    }

}
