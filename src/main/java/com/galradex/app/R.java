package com.galradex.app;

public final class R {

    private R() {
        // Prevent instantiation
    }

    public static final class id {
        private id() {
            // Prevent instantiation
        }

        public static int splash_icon = 0x7f080197;
        public static int splash_name = 0x7f080198;
        public static int splash_tag = 0x7f080199;
        public static int webview = 0x7f0801ee;
    }

    public static final class layout {
        private layout() {
            // Prevent instantiation
        }

        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class drawable {
        private drawable() {
            // Prevent instantiation
        }

        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
        public static int ic_notification = 0x7f070099;
    }

    public static final class mipmap {
        private mipmap() {
            // Prevent instantiation
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {
            // Prevent instantiation
        }

        public static int amber = 0x7f05001b;
        public static int bg_dark = 0x7f050022;
        public static int green = 0x7f05005f;
        public static int indigo = 0x7f050062;
        public static int indigo_light = 0x7f050063;
        public static int nav_bar = 0x7f0502f2;
        public static int red = 0x7f0502fd;
        public static int status_bar = 0x7f050304;
        public static int surface = 0x7f050305;
        public static int text_secondary = 0x7f05030c;
        public static int white = 0x7f05030f;
    }

    public static final class string {
        private string() {
            // Prevent instantiation
        }

        public static int app_name = 0x7f0f001c;
        public static int app_tagline = 0x7f0f001d;
    }

    public static final class style {
        private style() {
            // Prevent instantiation
        }

        public static int Theme_GalraDex = 0x7f100221;
        public static int Theme_GalraDex_Splash = 0x7f100222;
    }

    public static final class xml {
        private xml() {
            // Prevent instantiation
        }

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }
}
