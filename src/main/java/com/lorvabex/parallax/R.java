package com.lorvabex.parallax;

public final class R {
    public static final class drawable {
        public static final int ic_bg = 0x7f020000;
        public static final int ic_fg = 0x7f020001;
        public static final int ic_mono = 0x7f020002;
        public static final int ic_notify = 0x7f020003;
        public static final int wallpaper_thumb = 0x7f020004;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int author = 0x7f040001;
        public static final int wallpaper_desc = 0x7f040002;
        public static final int wallpaper_name = 0x7f040003;
    }
    public static final class color {
        public static final int gold = 0x7f010000;
        public static final int ink = 0x7f010001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
    public static final class xml {
        public static final int wallpaper = 0x7f060000;
    }
}
