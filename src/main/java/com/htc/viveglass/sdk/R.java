package com.htc.viveglass.sdk;

public final class R {
   private R() {
    }

    public static final class string {
        public static int alert_grantpermission_title = 0x7f10001c;
        public static int alert_grantpermission_description = 0x7f10001b;
        public static int permission_camera = 0x7f1000f0;
        public static int permission_microphone = 0x7f1000f1;
        public static int btn_grant = 0x7f100027;
        public static int btn_reject = 0x7f100028;

        private string() {
        }
    }
}
