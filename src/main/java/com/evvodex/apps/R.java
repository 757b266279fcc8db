package com.evvodex.apps;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 2131034134;
        public static int ic_notification = 2131034141;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int debug_network = 2131558401;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }
}
