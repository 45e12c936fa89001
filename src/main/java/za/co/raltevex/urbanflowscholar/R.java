package za.co.raltevex.urbanflowscholar;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f04001b;
        public static int ic_stat_scholar = 0x7f04001c;
        public static int scholar_hero = 0x7f04002a;
        public static int scholar_van = 0x7f04002b;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int google_api_key = 0x7f090022;
        public static int google_app_id = 0x7f090023;
        public static int gcm_defaultSenderId = 0x7f090021;
        public static int google_storage_bucket = 0x7f090025;
        public static int project_id = 0x7f090063;
        public static int google_crash_reporting_api_key = 0x7f090024;

        private string() {}
    }

    public static final class style {
        public static int Theme_UrbanFlowScholar = 0x7f0a000a;

        private style() {}
    }
}
