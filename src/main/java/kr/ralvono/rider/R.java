package kr.ralvono.rider;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f02000f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_foreground = 0x7f04001b;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_adaptive = 0x7f080001;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;

    private style() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a001c;
    public static int google_api_key = 0x7f0a001d;
    public static int google_app_id = 0x7f0a001e;
    public static int open_rider_from_sticker = 0x7f0a001f;
    public static int project_id = 0x7f0a0020;
    public static int rider_background_sticker = 0x7f0a0021;

    private string() {}
  }

  public static final class xml {
    public static int capture_paths = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;

    private xml() {}
  }
}
