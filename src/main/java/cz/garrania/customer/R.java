package cz.garrania.customer;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050047;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070075;

        public static int ic_launcher_foreground = 0x7f070076;

        /**
         *  The small notification icon.
         *  Android draws only its per-pixel opacity - a monochrome sticker,
         *  otherwise an opaque white square.
         */
        public static int ic_stat_notify = 0x7f070077;

        /**
         *  The notification of the sharing of the position.
         */
        public static int ic_tracking = 0x7f070078;

        public static int splash = 0x7f070087;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;

        public static int capacitor_background_geolocation_notification_channel_name = 0x7f0e0024;

        public static int capacitor_background_geolocation_notification_color = 0x7f0e0025;

        public static int capacitor_background_geolocation_notification_icon = 0x7f0e0026;

        public static int channel_chat = 0x7f0e0027;

        public static int channel_chat_about = 0x7f0e0028;

        public static int channel_ride = 0x7f0e0029;

        public static int channel_ride_about = 0x7f0e002a;

        public static int custom_url_scheme = 0x7f0e0044;

        public static int package_name = 0x7f0e004a;

        public static int title_activity_main = 0x7f0e004d;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }
    public static final class xml {
        private xml() {}

        public static int config = 0x7f110000;

        public static int data_extraction_rules = 0x7f110001;

        public static int file_paths = 0x7f110002;
    }
}
