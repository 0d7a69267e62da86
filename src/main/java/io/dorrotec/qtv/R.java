package io.dorrotec.qtv;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040008;
    public static int banner = 0x7f040001;
  }

  public static final class color {
    private color() {}

    public static int brand = 0x7f020002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class raw {
    private raw() {}

    public static int bell = 0x7f090000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Qtv = 0x7f0b000a;
  }
}
