package com.zenvevex.app;

/**
 * Resource IDs for the resources under res/.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int gotv_logo   = 0x7f050052;
        public static int tv_banner   = 0x7f050067;
        public static int ic_launcher_foreground = 0x7f050059;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }

    public static final class color {
        private color() {}
        public static int gotv_bg          = 0x7f03000b;
        public static int gotv_brand       = 0x7f03000c;
        public static int ic_launcher_background = 0x7f03000d;
    }

    public static final class style {
        private style() {}
        public static int Theme_Gotv = 0x7f0d002f;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }
}
