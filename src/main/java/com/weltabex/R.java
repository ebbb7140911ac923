package com.weltabex;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 2131034141;
    public static int black_overlay = 2131034147;
    public static int splash_background = 2131034718;

    private color() {}
  }

  public static final class drawable {
    public static int ic_weltabex_logo = 2131165332;
    public static int ic_splash_logo = 2131165371;
    public static int kmp_basic = 2131165373;
    public static int launch_background = 2131165376;
    public static int splash_logo = 2131165422;
    public static int splash_logo_basic = 2131165423;
    public static int splash_logo_divx = 2131165424;
    public static int widget_default_art = 2131165429;
    public static int widget_preview_b = 2131165432;
    public static int widget_preview_mini = 2131165435;
    public static int widget_preview_square_type1 = 2131165438;
    public static int widget_preview_square_type2 = 2131165441;
    public static int widget_preview_square_type3 = 2131165444;

    private drawable() {}
  }

  public static final class id {
    public static int animationView = 2131230807;

    private id() {}
  }

  public static final class layout {
    public static int activity_share_activiry = 2131427356;
    public static int activity_spash = 2131427357;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_new = 2131558401;

    private mipmap() {}
  }

  public static final class raw {
    public static int splash = 2131689477;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131755044;
    public static int app_widget_name = 2131755045;
    public static int default_web_client_id = 2131755084;
    public static int gcm_defaultSenderId = 2131755093;
    public static int google_api_key = 2131755094;
    public static int google_app_id = 2131755095;
    public static int google_crash_reporting_api_key = 2131755096;
    public static int google_storage_bucket = 2131755097;
    public static int nstation_title = 2131755180;
    public static int project_id = 2131755188;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131820827;
    public static int NormalTheme = 2131820847;
    public static int ShareTheme = 2131820960;
    public static int Theme_App = 2131821097;
    public static int Theme_App_Starting = 2131821098;
    public static int Theme_Starting = 2131821205;

    private style() {}
  }

  public static final class xml {
    public static int provider_paths = 2131951619;
    public static int searchable = 2131951620;

    private xml() {}
  }
}
