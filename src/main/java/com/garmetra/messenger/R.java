package com.garmetra.messenger;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f06006f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_bildirim = 0x7f0800ee;
        public static int ic_bildirim_arama_geliyor = 0x7f0800ef;
        public static int ic_bildirim_arama_kacan = 0x7f0800f0;
        public static int ic_bildirim_dosya = 0x7f0800f1;
        public static int ic_bildirim_grup = 0x7f0800f2;
        public static int ic_bildirim_guvenlik = 0x7f0800f3;
        public static int ic_bildirim_mesaj = 0x7f0800f4;
        public static int ic_bildirim_mesaj_yeni = 0x7f0800f5;
        public static int ic_bildirim_para = 0x7f0800f6;
        public static int ic_bildirim_para_geldi = 0x7f0800f7;
        public static int ic_bildirim_para_gitti = 0x7f0800f8;
        public static int ic_bildirim_yayin = 0x7f0800f9;
        public static int ic_launcher_background = 0x7f080105;
        public static int ic_launcher_foreground = 0x7f080106;
        public static int splash = 0x7f080126;

        private drawable() {}
    }

    public static final class id {
        public static int FirstFragment = 0x7f090005;
        public static int SecondFragment = 0x7f090009;
        public static int action_FirstFragment_to_SecondFragment = 0x7f09002d;
        public static int action_SecondFragment_to_FirstFragment = 0x7f09002e;
        public static int nav_graph = 0x7f0900ca;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 0x7f0e0000;

        private navigation() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001d;
        public static int custom_url_scheme = 0x7f100047;
        public static int package_name = 0x7f100079;
        public static int title_activity_main = 0x7f100084;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110007;
        public static int AppTheme_NoActionBar = 0x7f110009;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000a;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {}
    }
}
