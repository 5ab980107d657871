package com.solritro.signal;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131099723;

    private color() {
    }
  }

  public static final class drawable {
    public static int chat_background = 2131230807;

    public static int ic_itut_pin = 2131230916;

    public static int ic_launcher_background = 2131230917;

    public static int ic_launcher_foreground = 2131230918;

    public static int ic_notification = 2131230919;

    public static int itut_logo = 2131230923;

    private drawable() {
    }
  }

  public static final class font {
    public static int be_vietnam_pro_bold = 2131296256;

    public static int be_vietnam_pro_medium = 2131296257;

    public static int be_vietnam_pro_regular = 2131296258;

    public static int plus_jakarta_sans_bold = 2131296259;

    public static int plus_jakarta_sans_extrabold = 2131296260;

    public static int plus_jakarta_sans_medium = 2131296261;

    public static int plus_jakarta_sans_regular = 2131296262;

    public static int plus_jakarta_sans_semibold = 2131296263;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int notification_sound = 2131755009;

    public static int wave_animation = 2131755010;

    private raw() {
    }
  }

  public static final class string {
    public static int add_friend = 2131820571;

    public static int app_name = 2131820575;

    public static int cancel = 2131820584;

    public static int cancel_emergency = 2131820585;

    public static int connected = 2131820606;

    public static int default_web_client_id = 2131820610;

    public static int enter_pin = 2131820613;

    public static int error = 2131820614;

    public static int flash_screen = 2131820671;

    public static int freeze_device = 2131820672;

    public static int friend_list = 2131820673;

    public static int friends_desc = 2131820674;

    public static int friends_permissions = 2131820675;

    public static int gcm_defaultSenderId = 2131820676;

    public static int google_api_key = 2131820677;

    public static int google_app_id = 2131820678;

    public static int google_crash_reporting_api_key = 2131820679;

    public static int google_storage_bucket = 2131820680;

    public static int guardian_desc = 2131820681;

    public static int guardian_mode = 2131820682;

    public static int im_ok = 2131820683;

    public static int im_ok_desc = 2131820684;

    public static int invite_code = 2131820687;

    public static int loading = 2131820697;

    public static int location = 2131820698;

    public static int minutes_left = 2131820756;

    public static int my_device = 2131820757;

    public static int nav_chats = 2131820758;

    public static int nav_emergency = 2131820759;

    public static int nav_friends = 2131820760;

    public static int nav_guardian = 2131820761;

    public static int new_chat = 2131820763;

    public static int ok = 2131820765;

    public static int pending_approval = 2131820766;

    public static int profile = 2131820767;

    public static int project_id = 2131820768;

    public static int quick_actions = 2131820769;

    public static int retry = 2131820772;

    public static int ring = 2131820773;

    public static int scan_qr = 2131820774;

    public static int search_chats = 2131820775;

    public static int search_friends = 2131820776;

    public static int send = 2131820779;

    public static int send_signal = 2131820780;

    public static int settings = 2131820781;

    public static int share_location = 2131820782;

    public static int start_timer = 2131820783;

    public static int timer_settings = 2131820791;

    public static int type_message = 2131820794;

    public static int voice_message = 2131820795;

    public static int yesterday = 2131820796;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Itut = 2131886389;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2132017152;

    public static int file_paths = 2132017153;

    public static int locales_config = 2132017156;

    private xml() {
    }
  }
}
