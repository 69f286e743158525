package fun.bralania.app;

public final class R {
	private R() {}

	public static final class id {
		private id() {}
		public static int scan_file_btn = 2131231142;
		public static int scan_scan_btn = 2131231148;
		public static int cancel_download_btn = 2131230829;
		public static int item_content_image = 2131230976;
		public static int item_ready = 2131230980;
		public static int item_preparing = 2131230978;
		public static int item_preparing_text = 2131230979;
		public static int download_progress_wrapper = 2131230894;
		public static int download_progress_bar = 2131230893;
		public static int logoLeftSpace = 2131231000;
		public static int logo = 2131230999;
		public static int logoRightSpace = 2131231001;
		public static int item_delete_btn = 2131230977;
		public static int item_save_btn = 2131230981;
		public static int item_share_btn = 2131230982;
		public static int itemControlPanelMask = 2131230975;
		public static int itemControlPanelButtons = 2131230974;
		public static int info_panel = 2131230966;
		public static int info_panel_mask = 2131230968;
		public static int info_panel_left_space = 2131230967;
		public static int info_panel_wrapper = 2131230970;
		public static int version_label = 2131231285;
		public static int info_button = 2131230964;
		public static int info_logo = 2131230965;
		public static int info_panel_right_space = 2131230969;
		public static int myargames_pager = 2131231068;
		public static int shot_btn = 2131231193;
		public static int setting_button = 2131231168;
		public static int setting_panel_mask = 2131231178;
		public static int setting_panel_left_space = 2131231176;
		public static int setting_panel_wrapper = 2131231181;
		public static int setting_lang_label = 2131231170;
		public static int setting_lang_select = 2131231171;
		public static int setting_lang_select_en = 2131231172;
		public static int setting_lang_select_jp = 2131231173;
		public static int setting_lang_select_zh = 2131231174;
		public static int setting_lang_confirm_btn = 2131231169;
		public static int share_item_btn = 2131231183;
		public static int menuMask = 2131231028;
		public static int menuPanel = 2131231029;
		public static int ar_btn = 2131230803;
		public static int stop_btn = 2131231225;
		public static int save_gif_btn = 2131231136;
		public static int menu_btn = 2131231030;
		public static int arsceneview = 2131230805;
		public static int surfaceview = 2131231230;
		public static int loading = 2131230996;
		public static int loadingMask = 2131230997;
		public static int loading_logo = 2131230998;
		public static int cancel_delete_item_btn = 2131230828;
		public static int confirm_delete_item_btn = 2131230851;
		public static int confirm_delete_item_statement = 2131230857;
		public static int confirm_delete_item_panel = 2131230852;
		public static int confirm_delete_item_panel_mask = 2131230854;
		public static int confirm_delete_item_panel_left_space = 2131230853;
		public static int confirm_delete_item_panel_wrapper = 2131230856;
		public static int confirm_delete_item_panel_right_space = 2131230855;
		public static int header_wrapper = 2131230947;
		public static int content_wrapper = 2131230862;
		public static int bottom_panel = 2131230819;
		public static int myargame_refresh_icon = 2131231066;
		public static int myargame_refresh_label = 2131231067;
		public static int myargame_add_btn = 2131231065;
		public static int scan_panel_right_space = 2131231146;
		public static int scan_panel_wrapper = 2131231147;
		public static int scan_panel_left_space = 2131231144;
		public static int scan_panel_mask = 2131231145;
		public static int scan_panel = 2131231143;
		public static int share_item_panel_left_space = 2131231185;
		public static int share_item_panel_mask = 2131231186;
		public static int share_item_qr_image = 2131231189;
		public static int share_item_panel_wrapper = 2131231188;
		public static int share_item_panel_right_space = 2131231187;
		public static int share_item_panel = 2131231184;
		public static int photo_hint_image = 2131231118;
		public static int scan_button = 2131231141;
		public static int setting_panel = 2131231175;
		public static int setting_panel_left_space_sp = 2131231177;
		public static int setting_panel_right_space = 2131231179;
		public static int setting_panel_right_space_sp = 2131231180;
		public static int setting_panel_wrapper_sp = 2131231182;
	}


	public static final class color {
		private color() {}
		public static int purple_200 = 2131034873;
		public static int purple_500 = 2131034874;
		public static int purple_700 = 2131034875;
		public static int black = 2131034145;
		public static int white = 2131034892;
		public static int teal_200 = 2131034888;
		public static int teal_700 = 2131034889;
		public static int ic_launcher_background = 2131034208;
	}

	public static final class drawable {
		private drawable() {}
		public static int loading_24 = 2131165377;
		public static int loading_23 = 2131165376;
		public static int loading_25 = 2131165378;
		public static int btn_menu = 2131165318;
		public static int btn_about_orange = 2131165310;
		public static int confirm_delete_item_panel_background = 2131165328;
		public static int loading_21 = 2131165374;
		public static int loading_20 = 2131165373;
		public static int item_control_orange_button = 2131165359;
		public static int loading_22 = 2131165375;
		public static int confirm_delete_cancel_button = 2131165327;
		public static int loading_19 = 2131165371;
		public static int item_control_blue_button = 2131165358;
		public static int setting_lang_select = 2131165463;
		public static int empty_white = 2131165334;
		public static int icon_refresh_arrow = 2131165355;
		public static int loading = 2131165360;
		public static int setting_lang_select_button = 2131165464;
		public static int app_icon = 2131165304;
		public static int btn_settings_orange = 2131165324;
		public static int loading_6 = 2131165382;
		public static int loading_1 = 2131165361;
		public static int loading_8 = 2131165384;
		public static int loading_14 = 2131165366;
		public static int btn_scan_orange = 2131165323;
		public static int btn_add_vertical = 2131165312;
		public static int logo_blue = 2131165386;
		public static int scan_panel_button = 2131165461;
		public static int loading_15 = 2131165367;
		public static int loading_7 = 2131165383;
		public static int share_item_button = 2131165466;
		public static int info_panel_background = 2131165357;
		public static int save_gif_button = 2131165460;
		public static int cancel_download_button = 2131165325;
		public static int loading_2 = 2131165372;
		public static int loading_10 = 2131165362;
		public static int loading_11 = 2131165363;
		public static int logo_white = 2131165387;
		public static int loading_5 = 2131165381;
		public static int loading_13 = 2131165365;
		public static int ic_launcher_foreground = 2131165346;
		public static int loading_16 = 2131165368;
		public static int setting_panel_background = 2131165465;
		public static int loading_3 = 2131165379;
		public static int setting_lang_confirm_btn = 2131165462;
		public static int loading_17 = 2131165369;
		public static int btn_close_orange = 2131165317;
		public static int confirm_delete_button = 2131165326;
		public static int loading_4 = 2131165380;
		public static int btn_add_orange = 2131165311;
		public static int loading_12 = 2131165364;
		public static int loading_18 = 2131165370;
		public static int ic_launcher_background = 2131165345;
		public static int loading_9 = 2131165385;
		public static int ar_button = 2131165305;
		public static int ar_photo_btn = 2131165306;
		public static int ar_stop_btn = 2131165307;
	}

	public static final class layout {
		private layout() {}
		public static int myargame_item = 2131427430;
		public static int activity_startup = 2131427360;
		public static int activity_arscene_view = 2131427358;
		public static int activity_home = 2131427359;
		public static int activity_argame = 2131427357;
		public static int myargame_item_add = 2131427431;
		public static int myargame_item_refresh = 2131427432;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_round = 2131558402;
	}

	public static final class string {
		private string() {}
		public static int scan_qr_notice = 2131755228;
		public static int loading = 2131755115;
		public static int general_version = 2131755084;
		public static int general_ok = 2131755082;
		public static int item_share_statement = 2131755103;
		public static int english = 2131755071;
		public static int err_network_msg = 2131755072;
		public static int item_save_photo_failed = 2131755100;
		public static int item_preparing = 2131755095;
		public static int mypage_settings_language = 2131755216;
		public static int item_delete_confirm_statement = 2131755090;
		public static int item_save_photo_error = 2131755099;
		public static int general_confirm = 2131755080;
		public static int argame_camera_needed = 2131755045;
		public static int argame_arcore_install_required = 2131755044;
		public static int scan_file = 2131755226;
		public static int save_motion_photo_success = 2131755225;
		public static int general_cancel = 2131755078;
		public static int item_ar_start = 2131755088;
		public static int item_map_invalid_item = 2131755092;
		public static int argames_load_error = 2131755051;
		public static int item_delete_fail = 2131755091;
		public static int scan_scan = 2131755229;
		public static int item_save_photo_success = 2131755101;
		public static int item_map_invalid_self = 2131755094;
		public static int item_map_invalid_mapped = 2131755093;
		public static int save_motion_photo = 2131755223;
		public static int item_refreshing = 2131755097;
		public static int argame_shot_image_save_success = 2131755047;
		public static int item_pull_refresh = 2131755096;
		public static int argame_shot_mode_photo = 2131755049;
		public static int scan_qr_file_invalid = 2131755227;
		public static int save_motion_photo_error = 2131755224;
		public static int general_close = 2131755079;
		public static int app_name = 2131755041;
		public static int japanese = 2131755105;
		public static int argame_shot_image_saving = 2131755048;
		public static int item_delete = 2131755089;
		public static int argame_shot_image_save_fail = 2131755046;
		public static int chinese = 2131755068;
		public static int item_save = 2131755098;
		public static int item_share = 2131755102;
		public static int general_show_more = 2131755083;
		public static int mypage_update_settings_fail = 2131755217;
		public static int img_desc = 2131755087;
		public static int general_delete = 2131755081;
		public static int argame_shot_mode_video = 2131755050;
	}

	public static final class style {
		private style() {}
		public static int Theme_Bralania = 2131821095;
	}

	public static final class xml {
		private xml() {}
		public static int backup_rules = 2131951616;
		public static int data_extraction_rules = 2131951617;
	}

	public static final class raw {
		private raw() {}
		public static int chroma_key_video = 2131689472;
	}

}
