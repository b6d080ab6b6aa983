package com.ixtavia.nativeapp;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int brand_mark = 0x7f040000;

    public static int ic_notification = 0x7f040007;

    public static int launcher_foreground = 0x7f040008;

    public static int ax_qr = 0x7f040009;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f090003;

    public static int catalog_fallback_content = 0x7f090004;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_IxtaViaNative = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {
    }

    public static int data_extraction_rules = 0x7f0c0000;
  }
}
