package com.google.android.gms.identity;

public final class R {

	public static final class string {
		public static final int accept=0x7f080003;
		public static final int decline=0x7f0802a1;
		public static final int create_calendar_title=0x7f080296;
		public static final int create_calendar_message=0x7f080295;
		public static final int store_picture_title=0x7f080302;
		public static final int store_picture_message=0x7f080301;
		
		public static final int common_google_play_services_unknown_issue = 0x7f08006e;
		public static final int common_google_play_services_unsupported_text = 0x7f080070;
		public static final int common_google_play_services_update_button = 0x7f080072;
		public static final int common_google_play_services_update_text = 0x7f080073;
		public static final int common_google_play_services_update_title = 0x7f080074;
		public static final int common_google_play_services_unsupported_title = 0x7f080071;
		public static final int common_android_wear_update_text = 0x7f08005c;
		public static final int common_google_play_services_network_error_title = 0x7f08006a;
		public static final int common_android_wear_update_title = 0x7f08005d;
		public static final int common_google_play_services_network_error_text = 0x7f080069;
		public static final int common_signin_button_text = 0x7f080076;
		public static final int common_open_on_phone = 0x7f080075;
		public static final int common_google_play_services_install_button = 0x7f080062;
		public static final int common_google_play_services_install_text_tablet = 0x7f080064;
		public static final int common_google_play_services_invalid_account_title = 0x7f080067;
		public static final int common_google_play_services_enable_text = 0x7f08005f;
		public static final int common_google_play_services_enable_button = 0x7f08005e;
		public static final int common_google_play_services_invalid_account_text = 0x7f080066;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f080061;
		public static final int common_google_play_services_enable_title = 0x7f080060;
		public static final int common_google_play_services_install_title = 0x7f080065;
		public static final int common_android_wear_notification_needs_update_text = 0x7f08005b;
		public static final int common_google_play_services_notification_needs_installation_title = 0x7f08006b;
		public static final int common_signin_button_text_long = 0x7f080077;
		public static final int common_google_play_services_install_text_phone = 0x7f080063;
		public static final int common_google_play_services_needs_enabling_title = 0x7f080068;
		public static final int common_google_play_services_notification_ticker = 0x7f08006d;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f08006c;
	
	}

	public static final class style {
		public static final int Theme_IAPTheme = 0x7f0e0021;
	}

	public static final class integer {
		public static final int google_play_services_version=0x7f0a0006;
	}

	public static final class id {
		public static final int none=0x7f100005;
		public static final int adjust_width = 0x7f100004;
		public static final int adjust_height = 0x7f100003;

	}

	public static final class styleable {
		public static final int[] AdsAttrs = { 0x7f010005, 0x7f010006, 0x7f010007 };
		public static final int AdsAttrs_adSize=0;
		public static final int AdsAttrs_adSizes=1;
		public static final int AdsAttrs_adUnitId=2;
		public static final int[] LoadingImageView = {	0x7f010012, 0x7f010013, 0x7f010014 	};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0; 
	}

	public static final class attr {
		public static final int adSize=0x7f010005;
		public static final int adSizes=0x7f010006;
		public static final int adUnitId=0x7f010007;
		public static final int imageAspectRatio = 0x7f010013;
		public static final int circleCrop = 0x7f010014;
		public static final int imageAspectRatioAdjust = 0x7f010012;

	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f0d000f;
		public static final int common_signin_btn_dark_text_default = 0x7f0d0010;
		public static final int common_signin_btn_dark_text_disabled = 0x7f0d0011;
		public static final int common_signin_btn_dark_text_focused = 0x7f0d0012;
		public static final int common_signin_btn_dark_text_pressed = 0x7f0d0013;
		public static final int common_signin_btn_default_background = 0x7f0d0014;

		public static final int common_signin_btn_light_text_default=0x7f0d0015;
		public static final int common_signin_btn_light_text_disabled=0x7f0d0016;
		public static final int common_signin_btn_light_text_focused=0x7f0d0017;
		public static final int common_signin_btn_light_text_pressed=0x7f0d0018;
		public static final int common_signin_btn_text_dark = 0x7f0d006d;
		public static final int common_signin_btn_text_light = 0x7f0d006e;

	}

	public static final class raw { 
	    public static final int gtm_analytics = 0x7f060002; 
	} 
	
	public static final class drawable {
		public static final int ic_plusone_medium_off_client = 0x7f0200c1;
		public static final int ic_plusone_small_off_client = 0x7f0200c2;
		public static final int ic_plusone_standard_off_client = 0x7f0200c3;
		public static final int ic_plusone_tall_off_client = 0x7f0200c4;
		public static final int common_full_open_on_phone = 0x7f020055;
		public static final int common_ic_googleplayservices = 0x7f020056;
		public static final int common_signin_btn_icon_disabled_light = 0x7f02005b;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020059;
		public static final int common_signin_btn_icon_dark = 0x7f020057;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02005a;
		public static final int common_signin_btn_icon_pressed_light = 0x7f020062;
		public static final int common_signin_btn_text_focus_light = 0x7f020069;
		public static final int common_signin_btn_icon_light = 0x7f02005e;
		public static final int common_signin_btn_text_pressed_light = 0x7f02006e;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f020058;
		public static final int common_signin_btn_icon_focus_light = 0x7f02005d;
		public static final int common_signin_btn_text_dark = 0x7f020063;
		public static final int common_signin_btn_icon_normal_light = 0x7f020060;
		public static final int common_signin_btn_icon_normal_dark = 0x7f02005f;
		public static final int common_signin_btn_text_light = 0x7f02006a;
		public static final int common_signin_btn_text_focus_dark = 0x7f020068;
		public static final int common_signin_btn_text_disabled_light = 0x7f020067;
		public static final int common_signin_btn_text_pressed_dark = 0x7f02006d;
		public static final int common_signin_btn_text_normal_light = 0x7f02006c;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f020061;
		public static final int common_signin_btn_text_normal_dark = 0x7f02006b;
		public static final int common_signin_btn_icon_focus_dark = 0x7f02005c;
		public static final int common_signin_btn_text_disabled_dark = 0x7f020064;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f020066;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020065;
	}
}
