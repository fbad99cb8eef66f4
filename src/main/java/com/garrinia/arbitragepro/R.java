package com.garrinia.arbitragepro;

/**
 * Resource ID container, in the structure aapt2 generates.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f06001b;
        public static int ic_launcher_monochrome = 0x7f06001c;
        public static int ic_logo = 0x7f06001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f040002;
        public static int ic_launcher_background = 0x7f040010;
        public static int window_light = 0x7f040016;
        public static int window_dark = 0x7f040015;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0003;
        public static int share_label = 0x7f0b006b;
    }

    public static final class style {
        private style() {}
        public static int Theme_ArbitragePro = 0x7f0c0009;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }
}
