package com.htc.viveglass.sdk.simulator;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_inner_container = 2131165309;
        public static int bg_row_item = 2131165310;
        public static int bg_simulator_card = 2131165311;
        public static int button_shape_blue = 2131165320;
        public static int button_shape_gray = 2131165321;
        public static int button_shape_green = 2131165322;
        public static int button_shape_red = 2131165323;
        public static int button_shape_yellow = 2131165324;
        public static int simulator_action_button = 2131165442;
        public static int simulator_camera_button = 2131165443;
        public static int simulator_glasses = 2131165444;
        public static int simulator_power = 2131165445;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAI = 2131230824;
        public static int btnClose = 2131230825;
        public static int btnPower = 2131230826;
        public static int btnPutOnOff = 2131230827;
        public static int control = 2131230862;
        public static int divider = 2131230891;
        public static int glasses_wear = 2131230938;
        public static int power = 2131231098;
        public static int tvTitle = 2131231227;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_simulator = 2131427372;

        private layout() {
        }
    }

    public static final class raw {
        public static int audio_sample = 2131689472;
        public static int image_sample = 2131689474;
        public static int video_sample = 2131689475;

        private raw() {
        }
    }

    public static final class string {
        public static int power_off = 2131755250;
        public static int power_on = 2131755251;
        public static int put_on = 2131755252;
        public static int take_off = 2131755269;

        private string() {
        }
    }
}
