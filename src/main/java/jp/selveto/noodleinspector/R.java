package jp.selveto.noodleinspector;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher        = 0x7f0700a9;
        public static int ic_launcher_ledger = 0x7f0700aa;

        // 自動採点オーバーレイ背景
        public static int bg_auto_ok_banner   = 0x7f07007b;
        public static int bg_auto_ng_banner   = 0x7f070079;
        public static int bg_auto_ok_border   = 0x7f07007c;
        public static int bg_auto_ng_border   = 0x7f07007a;

        private drawable() {}
    }

    public static final class id {
        public static int previewView       = 0x7f080152;
        public static int liveOverlay       = 0x7f0800e6;
        public static int shutterBtn        = 0x7f08017d;
        public static int closeBtn          = 0x7f080070;
        public static int productTitleText  = 0x7f080153;
        public static int progressStripText = 0x7f080154;
        public static int autoCaptureBtn    = 0x7f080050;

        // 自動採点オーバーレイ
        public static int autoOkCenterBanner  = 0x7f080055;
        public static int autoOkTitleText     = 0x7f080057;
        public static int autoOkSubText       = 0x7f080056;
        public static int autoOkBorderOverlay = 0x7f080054;

        // カメラ制御ボタン
        public static int torchBtn      = 0x7f0801c0;
        public static int zoomBtn       = 0x7f0801df;
        public static int guideBannerText = 0x7f0800c4;

        // AI解析ステータス
        public static int liveAiStatusText = 0x7f0800e5;

        public static int stepBadgeText    = 0x7f080196;

        private id() {}
    }

    public static final class layout {
        public static int activity_native_camera = 0x7f0b001c;
        private layout() {}
    }

    public static final class style {
        public static int Theme_NoodleInspector       = 0x7f0f0274;
        public static int Theme_NoodleInspector_Fullscreen = 0x7f0f0275;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }
}
