package de.norvodor.teamchat.beta;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 0x7f020002;
        public static int brand = 0x7f020003;
        public static int chat_bg = 0x7f020006;
        public static int muted = 0x7f020012;
        public static int rail = 0x7f020015;
        public static int text = 0x7f020016;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_mark = 0x7f040000;
        public static int ic_notification = 0x7f04001c;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int channel_name = 0x7f0a0009;
        public static int gcm_defaultSenderId = 0x7f0a001d;
        public static int google_api_key = 0x7f0a001e;
        public static int google_app_id = 0x7f0a001f;
        public static int google_storage_bucket = 0x7f0a0020;
        public static int project_id = 0x7f0a0021;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int AppThemeDark = 0x7f0b0001;

        private style() {
        }
    }

    public static final class xml {
        public static int no_backup = 0x7f0d0000;

        private xml() {
        }
    }
}
