package net.dratevik.livecanvas;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int pill_in = 0x7f010000;
        public static int sheet_in = 0x7f010001;
        public static int sheet_out = 0x7f010002;
    }
    public static final class color {
        private color() {}
        public static int brand_action = 0x7f030002;
        public static int brand_bg = 0x7f030003;
        public static int brand_green = 0x7f030004;
        public static int brand_ink = 0x7f030005;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_dialog_button = 0x7f050000;
        public static int bg_dialog_surface = 0x7f050001;
        public static int ic_brand_d_foreground = 0x7f050002;
        public static int ic_launcher = 0x7f050009;
        public static int ic_launcher_d = 0x7f05000a;
        public static int ic_login_email = 0x7f05000b;
        public static int ic_login_phone = 0x7f05000c;
        public static int ic_login_wechat = 0x7f05000d;
        public static int splash_illustration = 0x7f05001b;
        public static int voice_dratevik_tianmeinvhai = 0x7f05001c;
        public static int voice_dratevik_wenrou = 0x7f05001d;
        public static int voice_dratevik_wulaoshi = 0x7f05001e;
    }
    public static final class font {
        private font() {}
        public static int studio_commerce_kuaile = 0x7f060000;
        public static int studio_commerce_mashan = 0x7f060001;
        public static int studio_commerce_wenkai = 0x7f060002;
        public static int studio_handwritten = 0x7f060003;
        public static int studio_round = 0x7f060004;
        public static int studio_round_medium = 0x7f060005;
        public static int studio_round_regular = 0x7f060006;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_d = 0x7f0a0000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
        public static int DialogAnimation = 0x7f0d0001;
        public static int SheetAnimation = 0x7f0d0002;
        public static int StudioDialogButton = 0x7f0d0003;
        public static int StudioDialogTheme = 0x7f0d0004;
        public static int StudioTextView = 0x7f0d0005;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0f0000;
    }
}
