package com.dorbero.detect;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int glitch_shake = 0x7f01001d;
  }

  public static final class color {
    private color() {}

    public static int alert_orange = 0x7f05001b;

    public static int alert_red = 0x7f05001c;

    public static int alert_yellow = 0x7f05001d;

    public static int btn_start_text = 0x7f05002a;

    public static int cyber_bg = 0x7f050033;

    public static int cyber_black = 0x7f050034;

    public static int cyber_green = 0x7f050035;

    public static int cyber_green_bright = 0x7f050036;

    public static int cyber_green_dim = 0x7f050037;

    public static int cyber_green_mid = 0x7f050038;

    public static int glitch_cyan = 0x7f050067;

    public static int glitch_purple = 0x7f050068;

    public static int glitch_red = 0x7f050069;

    public static int panel_bg = 0x7f0502f9;

    public static int panel_border = 0x7f0502fa;

    public static int scanline_tint = 0x7f050305;

    public static int status_alert = 0x7f05030a;

    public static int status_idle = 0x7f05030b;

    public static int status_scanning = 0x7f05030c;

    public static int status_warning = 0x7f05030d;

    public static int text_bright = 0x7f050314;

    public static int text_dim = 0x7f050315;

    public static int text_mid = 0x7f050316;

    public static int text_white = 0x7f050317;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_cyber = 0x7f07007d;

    public static int btn_cyber_red = 0x7f07007e;

    public static int ic_launcher_background = 0x7f070092;

    public static int ic_launcher_foreground = 0x7f070093;

    public static int ic_notification = 0x7f07009b;

    public static int panel_alert_bg = 0x7f0700e5;

    public static int panel_border_bg = 0x7f0700e6;
  }

  public static final class id {
    private id() {}

    public static int attackOverlay = 0x7f080053;

    public static int btnClear = 0x7f080063;

    public static int btnStart = 0x7f080064;

    public static int btnStop = 0x7f080065;

    public static int ivLogo = 0x7f0800e9;

    public static int logScroll = 0x7f0800f6;

    public static int mainContainer = 0x7f0800f8;

    public static int panelCounter = 0x7f08015b;

    public static int panelLastAttack = 0x7f08015c;

    public static int panelStatus = 0x7f08015d;

    public static int scanlineView = 0x7f08017d;

    public static int switchSound = 0x7f0801b7;

    public static int switchVibrate = 0x7f0801b8;

    public static int tvAttackCount = 0x7f0801e7;

    public static int tvFrameCount = 0x7f0801e8;

    public static int tvIfaceStatus = 0x7f0801e9;

    public static int tvInfo = 0x7f0801ea;

    public static int tvLastAttackDst = 0x7f0801eb;

    public static int tvLastAttackReason = 0x7f0801ec;

    public static int tvLastAttackSrc = 0x7f0801ed;

    public static int tvLastAttackTime = 0x7f0801ee;

    public static int tvLog = 0x7f0801ef;

    public static int tvModeStatus = 0x7f0801f0;

    public static int tvNetworkStatus = 0x7f0801f1;

    public static int tvRootStatus = 0x7f0801f2;

    public static int tvSubtitle = 0x7f0801f3;

    public static int tvUptime = 0x7f0801f4;

    public static int tvWebsite = 0x7f0801f5;

    public static int tvWebsiteInfo = 0x7f0801f6;
  }

  public static final class layout {
    private layout() {}

    public static int activity_credits = 0x7f0b001c;

    public static int activity_info = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static int alarm = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int app_version = 0x7f10001d;

    public static int attack_detail = 0x7f10001f;

    public static int attack_detected = 0x7f100020;

    public static int btn_clear = 0x7f100027;

    public static int btn_start = 0x7f100028;

    public static int btn_stop = 0x7f100029;

    public static int channel_desc = 0x7f100031;

    public static int channel_name = 0x7f100032;

    public static int heuristic_mode = 0x7f10003c;

    public static int monitor_mode_fail = 0x7f100066;

    public static int monitor_mode_ok = 0x7f100067;

    public static int no_root = 0x7f1000a6;

    public static int notif_text = 0x7f1000a7;

    public static int notif_title = 0x7f1000a8;

    public static int permission_location = 0x7f1000ae;

    public static int root_msg = 0x7f1000af;

    public static int root_required = 0x7f1000b0;
  }

  public static final class style {
    private style() {}

    public static int CyberAlert = 0x7f110122;

    public static int CyberLabel = 0x7f110123;

    public static int CyberPanel = 0x7f110124;

    public static int CyberValue = 0x7f110125;

    public static int Theme_DeAuthDetect = 0x7f110225;

    public static int Theme_DeAuthDetect_Transparent = 0x7f110226;
  }
}
