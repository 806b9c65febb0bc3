package garvonex.pulltorefreshlistview;

public final class R {
    public static final class anim {
        public static final int rotate_down = 0x7f040011;
        public static final int rotate_up = 0x7f040012;
    }
    public static final class array {
        public static final int colors = 0x7f0d0000;
    }
    public static final class attr {
        public static final int bounce_down = 0x7f010052;
        public static final int bounce_up = 0x7f010051;
        public static final int fake_bottom_padding_size = 0x7f01005a;
        public static final int fake_bottom_padding_size_up = 0x7f01005b;
        public static final int loading = 0x7f010057;
        public static final int no_data_to_load = 0x7f010058;
        public static final int pull_mode = 0x7f010050;
        public static final int refresh_back = 0x7f010053;
        public static final int refresh_content_color = 0x7f010054;
        public static final int refresh_pull_down = 0x7f010055;
        public static final int refresh_pull_up = 0x7f010059;
        public static final int refresh_release = 0x7f010056;
    }
    public static final class color {
        public static final int secondary_text = 0x7f090036;
        public static final int solid_white = 0x7f090035;
    }
    public static final class dimen {
        public static final int badge_spacing = 0x7f0b0032;
        public static final int bounceTravelDistance = 0x7f0b0039;
        public static final int button_padding = 0x7f0b0024;
        public static final int card_inset = 0x7f0b0036;
        public static final int chevron_padding = 0x7f0b0037;
        public static final int divider_thickness = 0x7f0b002b;
        public static final int font_size_default = 0x7f0b0026;
        public static final int font_size_large = 0x7f0b0025;
        public static final int font_size_small = 0x7f0b0027;
        public static final int font_size_xsmall = 0x7f0b0028;
        public static final int icon_spacing = 0x7f0b0033;
        public static final int image_margin_right = 0x7f0b0035;
        public static final int image_margin_top = 0x7f0b0034;
        public static final int inline_map_height = 0x7f0b002c;
        public static final int list_preferred_height = 0x7f0b002a;
        public static final int list_row_padding = 0x7f0b0022;
        public static final int map_height = 0x7f0b002d;
        public static final int mini_user_image_size = 0x7f0b0021;
        public static final int onebox_news_image = 0x7f0b0038;
        public static final int padding_large = 0x7f0b003e;
        public static final int padding_medium = 0x7f0b003d;
        public static final int padding_small = 0x7f0b003c;
        public static final int padding_view_height = 0x7f0b003b;
        public static final int photo_attachment_size = 0x7f0b002e;
        public static final int reply_to_height = 0x7f0b002f;
        public static final int standard_spacing = 0x7f0b0023;
        public static final int tap_to_refresh_height = 0x7f0b003a;
        public static final int text_single_line_height = 0x7f0b0029;
        public static final int toolbar_button_width = 0x7f0b0030;
        public static final int user_image_size = 0x7f0b0020;
        public static final int widget_header_height = 0x7f0b0031;
    }
    public static final class drawable {
        public static final int ic_action_search = 0x7f020267;
        public static final int ic_launcher = 0x7f0202b3;
        public static final int ic_pull_arrow = 0x7f020302;
        public static final int ic_pull_arrow_up = 0x7f020303;
    }
    public static final class id {
        public static final int bottom_only = 0x7f0e0032;
        public static final int bottom_view_content = 0x7f0e02d4;
        public static final int bottom_view_content_wrapper = 0x7f0e02d3;
        public static final int bounce_only = 0x7f0e0033;
        public static final int fake_padding = 0x7f0e0158;
        public static final int menu_settings = 0x7f0e03f3;
        public static final int progressBar1 = 0x7f0e0225;
        public static final int refresh_divider = 0x7f0e02d2;
        public static final int refresh_icon = 0x7f0e02d1;
        public static final int refresh_loading = 0x7f0e02d0;
        public static final int refresh_text = 0x7f0e02cf;
        public static final int refreshablelistview = 0x7f0e006a;
        public static final int static_loading_pb = 0x7f0e02d7;
        public static final int static_loading_tv = 0x7f0e02d6;
        public static final int static_loading_view = 0x7f0e02d5;
        public static final int top_only = 0x7f0e0034;
        public static final int top_view_content = 0x7f0e02d8;
        public static final int up_and_bottom = 0x7f0e0035;
    }
    public static final class integer {
        public static final int bounceAnimTime = 0x7f0a000a;
        public static final int full_name_max_length = 0x7f0a0008;
        public static final int hideAnimTime = 0x7f0a0007;
        public static final int revealAnimTime = 0x7f0a0006;
        public static final int rotateAnimTime = 0x7f0a0009;
    }
    public static final class layout {
        public static final int activity_test = 0x7f03001a;
        public static final int pull_to_refresh = 0x7f030071;
        public static final int pull_to_refresh_bottom = 0x7f030072;
        public static final int pull_to_refresh_bottom_alternative = 0x7f030073;
        public static final int pull_to_refresh_fake_padding = 0x7f030074;
        public static final int pull_to_refresh_fake_padding_up = 0x7f030075;
    }
    public static final class menu {
        public static final int activity_test = 0x7f0f0000;
    }
    public static final class string {
        public static final int app_name = 0x7f080034;
        public static final int loading = 0x7f080039;
        public static final int menu_refresh = 0x7f080035;
        public static final int refresh_loading_fail = 0x7f08003b;
        public static final int refresh_pull_down = 0x7f080037;
        public static final int refresh_pull_up = 0x7f08003a;
        public static final int refresh_release = 0x7f080038;
        public static final int title_activity_test = 0x7f080036;
    }
    public static final class style {
        public static final int AppTheme = 0x7f07001f;
    }
    public static final class styleable {
        public static final int[] RefreshableListView = { 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a, 0x7f01005b };
        public static final int RefreshableListView_bounce_down = 2;
        public static final int RefreshableListView_bounce_up = 1;
        public static final int RefreshableListView_fake_bottom_padding_size = 10;
        public static final int RefreshableListView_fake_bottom_padding_size_up = 11;
        public static final int RefreshableListView_loading = 7;
        public static final int RefreshableListView_no_data_to_load = 8;
        public static final int RefreshableListView_pull_mode = 0;
        public static final int RefreshableListView_refresh_back = 3;
        public static final int RefreshableListView_refresh_content_color = 4;
        public static final int RefreshableListView_refresh_pull_down = 5;
        public static final int RefreshableListView_refresh_pull_up = 9;
        public static final int RefreshableListView_refresh_release = 6;
    }
}
