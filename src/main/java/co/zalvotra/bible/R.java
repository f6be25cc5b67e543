package co.zalvotra.bible;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int bible_adaptive = 2130968576;
        public static int bible_art = 2130968577;
    }

    public static final class font {
        private font() {}

        public static int source_serif = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {}

        public static int local_data = 2131558400;
    }
}
