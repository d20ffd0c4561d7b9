package com.wellarel.erp;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class drawable {
        public static final int ic_launcher_foreground = 0x7f020000;
    }
    public static final class color {
        public static final int ic_launcher_background = 0x7f010002;
        public static final int brand_blue = 0x7f010000;
        public static final int brand_blue_dark = 0x7f010001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
