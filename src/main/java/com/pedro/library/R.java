package com.pedro.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int aspectRatioMode = 2130837505;
        public static int isFlipHorizontal = 2130837518;
        public static int isFlipVertical = 2130837519;

        private attr() {
        }
    }

    public static final class id {
        public static int adjust = 2131165222;
        public static int fill = 2131165228;
        public static int none = 2131165237;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] OpenGlView = {2130837505, 2130837518, 2130837519};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        private styleable() {
        }
    }
}
