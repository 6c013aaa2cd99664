package com.obmevik.android.remote;

public final class R {
	public static final class array {
		public static final int days_long = 0x7f040000;
		public static final int days_short = 0x7f040001;
		public static final int host_choices = 0x7f040004;
		public static final int menu_choices = 0x7f040003;
		public static final int states_on_off = 0x7f040002;
	}
	public static final class attr {
	}
	public static final class color {
		public static final int darkGray = 0x7f050006;
		public static final int disabled = 0x7f050005;
		public static final int enabled = 0x7f050004;
		public static final int textColorBlue = 0x7f050002;
		public static final int textColorPrimaryDark = 0x7f050000;
		public static final int textColorSecondaryDark = 0x7f050001;
		public static final int transparent = 0x7f050003;
	}
	public static final class drawable {
		public static final int action_search = 0x7f020000;
		public static final int action_settings = 0x7f020001;
		public static final int arrows = 0x7f020002;
		public static final int av_fast_forward = 0x7f020003;
		public static final int av_next = 0x7f020004;
		public static final int av_pause = 0x7f020005;
		public static final int av_pause_over_video = 0x7f020006;
		public static final int av_play = 0x7f020007;
		public static final int av_play_over_video = 0x7f020008;
		public static final int av_previous = 0x7f020009;
		public static final int av_repeat = 0x7f02000a;
		public static final int av_replay = 0x7f02000b;
		public static final int av_rewind = 0x7f02000c;
		public static final int av_shuffle = 0x7f02000d;
		public static final int av_stop = 0x7f02000e;
		public static final int device_access_volume_down = 0x7f02000f;
		public static final int device_access_volume_muted = 0x7f020010;
		public static final int device_access_volume_on = 0x7f020011;
		public static final int et = 0x7f020012;
		public static final int gradient_black_white = 0x7f020013;
		public static final int gradient_circle_blue = 0x7f020014;
		public static final int hardware_gamepad = 0x7f020015;
		public static final int hardware_keyboard = 0x7f020016;
		public static final int hardware_mouse = 0x7f020017;
		public static final int ic_android__1 = 0x7f020018;
		public static final int ic_launcher = 0x7f020019;
		public static final int ic_tv = 0x7f02001a;
		public static final int icon_mouse_left_button = 0x7f02001b;
		public static final int icon_mouse_left_button_blue = 0x7f02001c;
		public static final int icon_mouse_left_button_green = 0x7f02001d;
		public static final int icon_mouse_left_button_red = 0x7f02001e;
		public static final int icon_mouse_right_button = 0x7f02001f;
		public static final int icon_mouse_right_button_blue = 0x7f020020;
		public static final int icon_mouse_right_button_green = 0x7f020021;
		public static final int icon_mouse_right_button_red = 0x7f020022;
		public static final int location_web_site = 0x7f020023;
		public static final int navigation_back = 0x7f020024;
		public static final int navigation_cancel = 0x7f020025;
		public static final int navigation_down = 0x7f020026;
		public static final int navigation_forward = 0x7f020027;
		public static final int navigation_home = 0x7f020028;
		public static final int navigation_refresh = 0x7f020029;
		public static final int navigation_up = 0x7f02002a;
		public static final int pixel_black = 0x7f02002b;
		public static final int pixel_blue = 0x7f02002c;
		public static final int pixel_blue_light = 0x7f02002d;
		public static final int pixel_focus = 0x7f02002e;
		public static final int pixel_green = 0x7f02002f;
		public static final int pixel_normal = 0x7f020030;
		public static final int pixel_press = 0x7f020031;
		public static final int pixel_touch = 0x7f020032;
		public static final int pixel_transparent = 0x7f020033;
		public static final int sk_ctrl = 0x7f020034;
		public static final int specialkeys = 0x7f020035;
		public static final int touchable_dark = 0x7f020036;
		public static final int touchable_mouse_left = 0x7f020037;
		public static final int touchable_mouse_right = 0x7f020038;
		public static final int touchable_widget = 0x7f020039;
	}
	public static final class id {
		public static final int activity_connector_arrows = 0x7f090007;
		public static final int activity_connector_custombar = 0x7f090001;
		public static final int activity_connector_keyboard = 0x7f090003;
		public static final int activity_connector_launchbar = 0x7f090000;
		public static final int activity_connector_media = 0x7f090006;
		public static final int activity_connector_mouse = 0x7f090004;
		public static final int activity_connector_mousepad = 0x7f090002;
		public static final int activity_connector_web = 0x7f090005;
		public static final int activity_main_items = 0x7f09000a;
		public static final int activity_main_name = 0x7f090008;
		public static final int activity_main_network = 0x7f090009;
		public static final int dialog_settings_mouse_mlcs = 0x7f09000d;
		public static final int dialog_settings_mouse_mrcs = 0x7f09000e;
		public static final int dialog_settings_mouse_ms = 0x7f09000b;
		public static final int dialog_settings_mouse_mss = 0x7f09000c;
		public static final int menu_settings = 0x7f090026;
		public static final int partial_arrows_down = 0x7f090012;
		public static final int partial_arrows_left = 0x7f090010;
		public static final int partial_arrows_right = 0x7f090011;
		public static final int partial_arrows_up = 0x7f09000f;
		public static final int partial_item_description = 0x7f090015;
		public static final int partial_item_icon = 0x7f090013;
		public static final int partial_item_title = 0x7f090014;
		public static final int partial_launch_icon = 0x7f090016;
		public static final int partial_media_back = 0x7f090018;
		public static final int partial_media_forward = 0x7f090019;
		public static final int partial_media_mute = 0x7f09001c;
		public static final int partial_media_play = 0x7f09001a;
		public static final int partial_media_stop = 0x7f090017;
		public static final int partial_media_volume_down = 0x7f09001b;
		public static final int partial_media_volume_up = 0x7f09001d;
		public static final int partial_mouse_left = 0x7f09001e;
		public static final int partial_mouse_right = 0x7f09001f;
		public static final int partial_web_back = 0x7f090020;
		public static final int partial_web_cancel = 0x7f090023;
		public static final int partial_web_forward = 0x7f090021;
		public static final int partial_web_home = 0x7f090024;
		public static final int partial_web_refresh = 0x7f090022;
		public static final int partial_web_search = 0x7f090025;
	}
	public static final class layout {
		public static final int activity_connector = 0x7f030000;
		public static final int activity_main = 0x7f030001;
		public static final int dialog_settings = 0x7f030002;
		public static final int partial_arrows = 0x7f030003;
		public static final int partial_item = 0x7f030004;
		public static final int partial_launch_icon = 0x7f030005;
		public static final int partial_media = 0x7f030006;
		public static final int partial_mouse_buttons = 0x7f030007;
		public static final int partial_web = 0x7f030008;
	}
	public static final class menu {
		public static final int activity_main = 0x7f080000;
	}
	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int choice_host_delete = 0x7f06001e;
		public static final int choice_host_title = 0x7f06001d;
		public static final int choice_host_wol = 0x7f06001f;
		public static final int day_friday = 0x7f060010;
		public static final int day_monday = 0x7f06000c;
		public static final int day_saturday = 0x7f060011;
		public static final int day_short_friday = 0x7f060017;
		public static final int day_short_monday = 0x7f060013;
		public static final int day_short_saturday = 0x7f060018;
		public static final int day_short_sunday = 0x7f060012;
		public static final int day_short_thursday = 0x7f060016;
		public static final int day_short_tuesday = 0x7f060014;
		public static final int day_short_wednesday = 0x7f060015;
		public static final int day_sunday = 0x7f06000b;
		public static final int day_thursday = 0x7f06000f;
		public static final int day_tuesday = 0x7f06000d;
		public static final int day_wednesday = 0x7f06000e;
		public static final int dialog_settings_mouse_left_speed = 0x7f06001b;
		public static final int dialog_settings_mouse_right_speed = 0x7f06001c;
		public static final int dialog_settings_mouse_scroll_speed = 0x7f06001a;
		public static final int dialog_settings_mouse_speed = 0x7f060019;
		public static final int launchbar = 0x7f060002;
		public static final int menu_choice_keyboard = 0x7f060007;
		public static final int menu_choice_mouse_settings = 0x7f060008;
		public static final int menu_settings = 0x7f060001;
		public static final int menu_title = 0x7f060006;
		public static final int title = 0x7f060003;
		public static final int toast_connect_failed = 0x7f060004;
		public static final int toast_wol_sent = 0x7f060005;
		public static final int turn_off = 0x7f06000a;
		public static final int turn_on = 0x7f060009;
		public static final int welcome = 0x7f060020;
	}
	public static final class style {
		public static final int hr = 0x7f070000;
		public static final int hr_black_white = 0x7f070002;
		public static final int hr_blue = 0x7f070001;
		public static final int list = 0x7f070003;
		public static final int list_item = 0x7f070004;
		public static final int list_item_description = 0x7f070006;
		public static final int list_item_title = 0x7f070005;
	}
}
