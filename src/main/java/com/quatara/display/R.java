package com.quatara.display;

public final class R {

    public static final class color {

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034166;
        public static int quatara_accent = 2131034255;
        public static int quatara_bg = 2131034256;
        public static int quatara_border = 2131034257;
        public static int quatara_primary = 2131034258;
        public static int quatara_primary_dark = 2131034259;
        public static int quatara_surface = 2131034260;
        public static int quatara_text = 2131034261;
        public static int quatara_text_muted = 2131034262;
        public static int white = 2131034265;

        private color() {
        }
    }

    public static final class drawable {

        public static int btn_primary = 2131165267;
        public static int btn_secondary = 2131165272;
        public static int card_bg = 2131165273;
        public static int ic_check_circle = 2131165280;
        public static int ic_notification = 2131165281;
        public static int ic_wifi = 2131165282;
        public static int ic_wifi_off = 2131165283;
        public static int quatara_logo = 2131165348;
        public static int quatara_splash_logo = 2131165349;

        private drawable() {
        }
    }

    public static final class id {

        public static int adminStatusText = 2131296326;
        public static int btnBackToPlayer = 2131296351;
        public static int btnClearCache = 2131296352;
        public static int btnExitApp = 2131296353;
        public static int btnReconfigure = 2131296354;
        public static int btnReloadPlayer = 2131296355;
        public static int btnShowInfo = 2131296356;
        public static int btnSystemSettings = 2131296357;
        public static int btnWifiSettings = 2131296358;
        public static int connectBtn = 2131296373;
        public static int connectedLayout = 2131296374;
        public static int continueBtn = 2131296382;
        public static int deviceInfoText = 2131296406;
        public static int infoOverlay = 2131296463;
        public static int instructionText = 2131296468;
        public static int progressBar = 2131296549;
        public static int skipBtn = 2131296585;
        public static int statusText = 2131296593;
        public static int switchAutoStart = 2131296597;
        public static int webView = 2131296640;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_admin = 2131492892;
        public static int activity_player = 2131492893;
        public static int activity_splash = 2131492894;
        public static int activity_wifi_setup = 2131492895;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int banner = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Quatara = 2131755314;
        public static int Theme_Quatara_Splash = 2131755315;

        private style() {
        }
    }

    public static final class xml {

        public static int network_security_config = 2131951616;

        private xml() {
        }
    }

    private R() {
    }
}
