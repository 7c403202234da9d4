package com.htc.viveglass.viveglasssample;

/** Application-level resource IDs generated from the project resources. */
public final class R {
  private R() {}

  /** Color resource IDs. */
  public static final class color {
    private color() {}

    public static int black = 2131034145;
    public static int purple_200 = 2131034872;
    public static int purple_500 = 2131034873;
    public static int purple_700 = 2131034874;
    public static int teal_200 = 2131034887;
    public static int teal_700 = 2131034888;
    public static int white = 2131034893;
  }

  /** Drawable resource IDs. */
  public static final class drawable {
    private drawable() {}

    public static int audio_tab = 2131165304;
    public static int audio_tab_audiocontrol = 2131165305;
    public static int battery_full_solid_full = 2131165308;
    public static int camera_solid_full = 2131165325;
    public static int chat_tab = 2131165326;
    public static int chat_tab_communication_control = 2131165327;
    public static int chat_tab_microphone = 2131165328;
    public static int chat_tab_send = 2131165329;
    public static int circle_solid_full = 2131165330;
    public static int comment_dots_solid_full = 2131165331;
    public static int desktop_solid_full = 2131165337;
    public static int glasses_solid_full = 2131165338;
    public static int glasses_tab = 2131165339;
    public static int glasses_tab_battery = 2131165340;
    public static int glasses_tab_glasses_status = 2131165341;
    public static int headphones_solid_full = 2131165342;
    public static int ic_launcher_background = 2131165353;
    public static int ic_launcher_foreground = 2131165354;
    public static int microphone_solid_full = 2131165385;
    public static int paper_plane_solid_full = 2131165437;
    public static int photo_tab = 2131165438;
    public static int photo_tab_camera = 2131165439;
    public static int photo_tab_preview = 2131165440;
    public static int power_off_solid_full = 2131165441;
    public static int simulator_camera_button = 2131165443;
    public static int simulator_glasses = 2131165444;
    public static int simulator_power = 2131165445;
    public static int video_solid_full = 2131165449;
    public static int xmark_solid_full = 2131165450;
  }

  /** Mipmap resource IDs. */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  /** Raw resource IDs. */
  public static final class raw {
    private raw() {}

    public static int default_audio_256kbps = 2131689473;
  }

  /** String resource IDs. */
  public static final class string {
    private string() {}

    public static int app_name = 2131755038;
    public static int tab_glasses = 2131755270;
    public static int tab_camera = 2131755271;
    public static int tab_audio = 2131755272;
    public static int tab_chat = 2131755273;
    public static int tab_debug = 2131755274;
    public static int tab_glasses_icon = 2131755275;
    public static int tab_camera_icon = 2131755276;
    public static int tab_audio_icon = 2131755277;
    public static int tab_chat_icon = 2131755278;
    public static int tab_debug_icon = 2131755279;
  }

  /** Style resource IDs. */
  public static final class style {
    private style() {}

    public static int Theme_SampleApp = 2131821176;
  }

  /** XML resource IDs. */
  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
  }
}
