package ru.torlalio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;
        private color() {}
    }

    public static final class drawable {
        public static int buki_launch = 0x7f070058;
        public static int buki_start_dark = 0x7f070059;
        public static int ic_launcher_background = 0x7f070077;
        public static int ic_launcher_foreground = 0x7f070078;
        public static int ic_notification = 0x7f070079;
        public static int splash = 0x7f070088;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int bnet_in_01 = 0x7f0d0000;
        public static int incoming = 0x7f0d0002;
        public static int message_bell = 0x7f0d0003;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e0039;
        public static int title_activity_main = 0x7f0e003c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}
