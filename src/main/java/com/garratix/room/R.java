package com.garratix.room;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int asset_statements =
                0x7f0d001e;
    }

    public static final class style {
        private style() {}
        public static int AppTheme =
                0x7f0e0005;
        public static int BaseTheme =
                0x7f0e00a2;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_weave =
                0x7f080077;
        public static int ic_planet =
                0x7f080078;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules =
                0x7f100000;
        public static int dev_network_security =
                0x7f100001;
        public static int file_paths =
                0x7f100002;
    }
}
