package com.pelvotix.sbs.error.tracking.android;

public final class R {
    public static final class attr {
    }
    public static final class layout {
        public static final int crashreport=0x7f020000;
    }
    public static final class id {
        public static final int reportTextView=0x7f030000;
    }
}
