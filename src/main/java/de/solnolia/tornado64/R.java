package de.solnolia.tornado64;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent_blue = 0x7f050019;
        public static int accent_purple = 0x7f05001c;
        public static int bg_dark = 0x7f050023;
        public static int text_primary = 0x7f050306;
        public static int text_secondary = 0x7f050307;
    }

    public static final class drawable {
        private drawable() {}
        public static int action_button = 0x7f070077;
        public static int action_button_v09 = 0x7f070078;
        public static int app_background = 0x7f070079;
        public static int brand_header = 0x7f07007c;
        public static int button_primary = 0x7f070085;
        public static int cartridge_card = 0x7f070086;
        public static int control_button = 0x7f070087;
        public static int cover_art_frame = 0x7f070088;
        public static int screen_frame = 0x7f0700e9;
        public static int start_select_button = 0x7f0700ea;
        public static int status_card = 0x7f0700eb;
        public static int tornado64_app_icon_512 = 0x7f0700ef;
        public static int version_badge = 0x7f0700f0;
    }

    public static final class id {
        private id() {}
        public static int aButton = 0x7f08000e;
        public static int analogStick = 0x7f080049;
        public static int bButton = 0x7f080053;
        public static int cDownButton = 0x7f08005c;
        public static int cLeftButton = 0x7f08005d;
        public static int cRightButton = 0x7f08005e;
        public static int cUpButton = 0x7f08005f;
        public static int copyLogButton = 0x7f080078;
        public static int coverArtFrame = 0x7f08007b;
        public static int coverCard = 0x7f08007c;
        public static int coverImage = 0x7f08007d;
        public static int coverMeta = 0x7f08007e;
        public static int coverPlaceholder = 0x7f08007f;
        public static int coverSource = 0x7f080080;
        public static int coverTitle = 0x7f080081;
        public static int diagnoseButton = 0x7f080091;
        public static int dpadView = 0x7f080099;
        public static int fullscreenAButton = 0x7f0800c0;
        public static int fullscreenAnalogStick = 0x7f0800c1;
        public static int fullscreenBButton = 0x7f0800c2;
        public static int fullscreenButton = 0x7f0800c3;
        public static int fullscreenCDownButton = 0x7f0800c4;
        public static int fullscreenCUpButton = 0x7f0800c5;
        public static int fullscreenExitButton = 0x7f0800c6;
        public static int fullscreenOverlay = 0x7f0800c7;
        public static int fullscreenPauseButton = 0x7f0800c8;
        public static int fullscreenScreen = 0x7f0800c9;
        public static int fullscreenStartButton = 0x7f0800ca;
        public static int gamepadStatus = 0x7f0800cc;
        public static int infoButton = 0x7f0800e2;
        public static int lButton = 0x7f0800e9;
        public static int loadStateButton = 0x7f0800f4;
        public static int mainScroll = 0x7f0800f6;
        public static int openRomButton = 0x7f080141;
        public static int rButton = 0x7f080163;
        public static int resetButton = 0x7f080168;
        public static int runPauseButton = 0x7f080170;
        public static int runtimeStatus = 0x7f080171;
        public static int saveStateButton = 0x7f080172;
        public static int screen = 0x7f080177;
        public static int startButton = 0x7f0801a1;
        public static int statusText = 0x7f0801a7;
        public static int zButton = 0x7f0801ee;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tornado64 = 0x7f100274;
    }
}
