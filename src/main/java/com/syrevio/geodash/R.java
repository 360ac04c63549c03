package com.syrevio.geodash;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131230721;
        private string() {}
    }

    public static final class style {
        public static int GdTheme = 2131296256;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131427328;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;
        private drawable() {}
    }
}
