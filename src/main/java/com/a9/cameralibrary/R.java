package com.a9.cameralibrary;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0c000d;
    }
    public static final class style {
            public static final int AppBaseTheme = 0x7f0d007f;
    }
};
