package com.quanedex.airplaytv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
        public static int welcome_bg = 2131165345;
    }

    public static final class id {
        private id() {}

        public static int fitModeButton = 2131296410;
        public static int fpsText = 2131296413;
        public static int glSurfaceView = 2131296415;
        public static int statusText = 2131296579;
        public static int welcomeBackground = 2131296625;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int waiting_text = 2131689549;
    }

    public static final class style {
        private style() {}

        public static int Theme_Leanback = 2131755303;
    }
}
