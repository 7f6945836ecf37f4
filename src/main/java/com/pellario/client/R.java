package com.pellario.client;

public final class R {
    private R(){}

    public static final class style {
        public static int LaunchTheme =2131624098;
        public static int NormalTheme =2131624099;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher=2131492864;
        public static int ic_launcher_foreground=2131492865;
        public static int ic_launcher_round=2131492866;
        private mipmap() {}
    }

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 2131165306;
    }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 2131034175;
    }

    public static final class xml {
        public static int file_paths=2131755008;
        private xml() {}
    }

}
