package fr.talrira.core;

public final class R {

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar, R.attr.ambientEnabled};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
    }

    public static final class layout {
        public static final int place_autocomplete_fragment = 2130903159;
        public static final int place_autocomplete_item_powered_by_google = 2130903160;
        public static final int place_autocomplete_item_prediction = 2130903161;
        public static final int place_autocomplete_progress = 2130903162;
    }

    public static final class id {
        public static final int adjust_height = 2131558433;
        public static final int adjust_width = 2131558434;
        public static final int auto = 2131558443;
        public static final int dark = 2131558444;
        public static final int hybrid = 2131558436;
        public static final int icon_only = 2131558440;
        public static final int light = 2131558445;
        public static final int none = 2131558435;
        public static final int normal = 2131558437;
        public static final int place_autocomplete_clear_button = 2131558807;
        public static final int place_autocomplete_powered_by_google = 2131558809;
        public static final int place_autocomplete_prediction_primary_text = 2131558811;
        public static final int place_autocomplete_prediction_secondary_text = 2131558812;
        public static final int place_autocomplete_progress = 2131558810;
        public static final int place_autocomplete_search_button = 2131558805;
        public static final int place_autocomplete_search_input = 2131558806;
        public static final int place_autocomplete_separator = 2131558808;
        public static final int satellite = 2131558438;
        public static final int standard = 2131558441;
        public static final int terrain = 2131558439;
        public static final int wide = 2131558442;
    }

    public static final class string {
        public static final int account_alerts = 2131099692;
        public static final int account_bookmarks = 2131099693;
        public static final int account_login = 2131099694;
        public static final int account_logout = 2131099695;
        public static final int account_people = 2131099696;
        public static final int account_plannings = 2131099697;
        public static final int account_profile = 2131099698;
        public static final int account_tickets = 2131099699;
        public static final int all_year = 2131099710;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099959;
        public static final int auth_google_play_services_client_google_display_name = 2131099960;
        public static final int byte_abbrev = 2131099721;
        public static final int common_google_play_services_api_unavailable_text = 2131099648;
        public static final int common_google_play_services_enable_button = 2131099649;
        public static final int common_google_play_services_enable_text = 2131099650;
        public static final int common_google_play_services_enable_title = 2131099651;
        public static final int common_google_play_services_install_button = 2131099652;
        public static final int common_google_play_services_install_text_phone = 2131099653;
        public static final int common_google_play_services_install_text_tablet = 2131099654;
        public static final int common_google_play_services_install_title = 2131099655;
        public static final int common_google_play_services_invalid_account_text = 2131099656;
        public static final int common_google_play_services_invalid_account_title = 2131099657;
        public static final int common_google_play_services_network_error_text = 2131099658;
        public static final int common_google_play_services_network_error_title = 2131099659;
        public static final int common_google_play_services_notification_ticker = 2131099660;
        public static final int common_google_play_services_restricted_profile_text = 2131099661;
        public static final int common_google_play_services_restricted_profile_title = 2131099662;
        public static final int common_google_play_services_sign_in_failed_text = 2131099663;
        public static final int common_google_play_services_sign_in_failed_title = 2131099664;
        public static final int common_google_play_services_unknown_issue = 2131099665;
        public static final int common_google_play_services_unsupported_text = 2131099666;
        public static final int common_google_play_services_unsupported_title = 2131099667;
        public static final int common_google_play_services_update_button = 2131099668;
        public static final int common_google_play_services_update_text = 2131099669;
        public static final int common_google_play_services_update_title = 2131099670;
        public static final int common_google_play_services_updating_text = 2131099671;
        public static final int common_google_play_services_updating_title = 2131099672;
        public static final int common_google_play_services_wear_update_text = 2131099673;
        public static final int common_open_on_phone = 2131099674;
        public static final int common_signin_button_text = 2131099675;
        public static final int common_signin_button_text_long = 2131099676;
        public static final int currency_format = 2131099942;
        public static final int day = 2131099740;
        public static final int days = 2131099741;
        public static final int easy = 2131099757;
        public static final int from_date = 2131099770;
        public static final int from_date_2 = 2131099771;
        public static final int from_date_short = 2131099772;
        public static final int from_date_until_date = 2131099773;
        public static final int from_date_until_date_2 = 2131099774;
        public static final int from_price = 2131099775;
        public static final int from_price_to_price = 2131099776;
        public static final int from_today = 2131099777;
        public static final int from_today_2 = 2131099778;
        public static final int from_today_until_date = 2131099779;
        public static final int from_today_until_date_2 = 2131099780;
        public static final int from_today_until_tomorrow = 2131099781;
        public static final int from_today_until_tomorrow_2 = 2131099782;
        public static final int from_tomorrow = 2131099783;
        public static final int from_tomorrow_2 = 2131099784;
        public static final int from_tomorrow_until_date = 2131099785;
        public static final int from_tomorrow_until_date_2 = 2131099786;
        public static final int hard = 2131099793;
        public static final int medium = 2131099810;
        public static final int medium_date_format = 2131099811;
        public static final int medium_date_format_with_year = 2131099812;
        public static final int missing = 2131099813;
        public static final int n = 2131099823;
        public static final int ne = 2131099826;
        public static final int no_period = 2131099831;
        public static final int nw = 2131099837;
        public static final int on_date = 2131099844;
        public static final int on_date_2 = 2131099845;
        public static final int place_autocomplete_clear_button = 2131099683;
        public static final int place_autocomplete_search_hint = 2131099684;
        public static final int s = 2131099867;
        public static final int se = 2131099869;
        public static final int separator = 2131099875;
        public static final int sw = 2131099898;
        public static final int this_week = 2131099901;
        public static final int this_weekend = 2131099902;
        public static final int to_date_short = 2131099905;
        public static final int to_price = 2131099906;
        public static final int today = 2131099907;
        public static final int tomorrow = 2131099908;
        public static final int until_date = 2131099910;
        public static final int until_date_2 = 2131099911;
        public static final int until_today = 2131099912;
        public static final int until_today_2 = 2131099913;
        public static final int until_tomorrow = 2131099914;
        public static final int until_tomorrow_2 = 2131099915;
        public static final int w = 2131099920;
        public static final int zone_filter_id = 2131099982;
        public static final int e = 2131099756;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131034112;
    }

    public static final class dimen {
        public static final int place_autocomplete_button_padding = 2131296340;
        public static final int place_autocomplete_powered_by_google_height = 2131296341;
        public static final int place_autocomplete_powered_by_google_start = 2131296342;
        public static final int place_autocomplete_prediction_height = 2131296343;
        public static final int place_autocomplete_prediction_horizontal_margin = 2131296344;
        public static final int place_autocomplete_prediction_primary_text = 2131296345;
        public static final int place_autocomplete_prediction_secondary_text = 2131296346;
        public static final int place_autocomplete_progress_horizontal_margin = 2131296347;
        public static final int place_autocomplete_progress_size = 2131296348;
        public static final int place_autocomplete_separator_start = 2131296349;
    }

    public static final class bool {
        public static final int print_gms_id = 2131492869;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131427337;
        public static final int common_google_signin_btn_text_dark = 2131427384;
        public static final int common_google_signin_btn_text_dark_default = 2131427338;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427339;
        public static final int common_google_signin_btn_text_dark_focused = 2131427340;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427341;
        public static final int common_google_signin_btn_text_light = 2131427385;
        public static final int common_google_signin_btn_text_light_default = 2131427342;
        public static final int common_google_signin_btn_text_light_disabled = 2131427343;
        public static final int common_google_signin_btn_text_light_focused = 2131427344;
        public static final int common_google_signin_btn_text_light_pressed = 2131427345;
        public static final int common_plus_signin_btn_text_dark = 2131427386;
        public static final int common_plus_signin_btn_text_dark_default = 2131427346;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131427347;
        public static final int common_plus_signin_btn_text_dark_focused = 2131427348;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131427349;
        public static final int common_plus_signin_btn_text_light = 2131427387;
        public static final int common_plus_signin_btn_text_light_default = 2131427350;
        public static final int common_plus_signin_btn_text_light_disabled = 2131427351;
        public static final int common_plus_signin_btn_text_light_focused = 2131427352;
        public static final int common_plus_signin_btn_text_light_pressed = 2131427353;
        public static final int place_autocomplete_prediction_primary_text = 2131427372;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131427373;
        public static final int place_autocomplete_prediction_secondary_text = 2131427374;
        public static final int place_autocomplete_search_hint = 2131427375;
        public static final int place_autocomplete_search_text = 2131427376;
        public static final int place_autocomplete_separator = 2131427377;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837522;
        public static final int common_google_signin_btn_icon_dark = 2130837523;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837524;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837525;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837526;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837527;
        public static final int common_google_signin_btn_icon_light = 2130837528;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837529;
        public static final int common_google_signin_btn_icon_light_focused = 2130837530;
        public static final int common_google_signin_btn_icon_light_normal = 2130837531;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837532;
        public static final int common_google_signin_btn_text_dark = 2130837533;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837534;
        public static final int common_google_signin_btn_text_dark_focused = 2130837535;
        public static final int common_google_signin_btn_text_dark_normal = 2130837536;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837537;
        public static final int common_google_signin_btn_text_light = 2130837538;
        public static final int common_google_signin_btn_text_light_disabled = 2130837539;
        public static final int common_google_signin_btn_text_light_focused = 2130837540;
        public static final int common_google_signin_btn_text_light_normal = 2130837541;
        public static final int common_google_signin_btn_text_light_pressed = 2130837542;
        public static final int common_ic_googleplayservices = 2130837543;
        public static final int common_plus_signin_btn_icon_dark = 2130837544;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837545;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837546;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837547;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837548;
        public static final int common_plus_signin_btn_icon_light = 2130837549;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837550;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837551;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837552;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837553;
        public static final int common_plus_signin_btn_text_dark = 2130837554;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837555;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837556;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837557;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837558;
        public static final int common_plus_signin_btn_text_light = 2130837559;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837560;
        public static final int common_plus_signin_btn_text_light_focused = 2130837561;
        public static final int common_plus_signin_btn_text_light_normal = 2130837562;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837563;
        public static final int flag_ar = 2130837573;
        public static final int flag_bg = 2130837575;
        public static final int flag_ca = 2130837576;
        public static final int flag_cs = 2130837577;
        public static final int flag_da = 2130837578;
        public static final int flag_de = 2130837579;
        public static final int flag_el = 2130837580;
        public static final int flag_en = 2130837581;
        public static final int flag_es = 2130837582;
        public static final int flag_eu = 2130837583;
        public static final int flag_fi = 2130837584;
        public static final int flag_fr = 2130837585;
        public static final int flag_hr = 2130837586;
        public static final int flag_hu = 2130837587;
        public static final int flag_id = 2130837588;
        public static final int flag_is = 2130837589;
        public static final int flag_it = 2130837590;
        public static final int flag_ja = 2130837591;
        public static final int flag_ko = 2130837592;
        public static final int flag_nl = 2130837593;
        public static final int flag_no = 2130837594;
        public static final int flag_oci = 2130837595;
        public static final int flag_pl = 2130837596;
        public static final int flag_pt = 2130837597;
        public static final int flag_ro = 2130837598;
        public static final int flag_ru = 2130837599;
        public static final int flag_sk = 2130837600;
        public static final int flag_th = 2130837601;
        public static final int flag_tr = 2130837602;
        public static final int flag_zh = 2130837603;
        public static final int places_ic_clear = 2130838604;
        public static final int places_ic_search = 2130838605;
        public static final int powered_by_google_dark = 2130838610;
        public static final int powered_by_google_light = 2130838611;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623936;
    }

    public static final class attr {
        public static final int ambientEnabled = 2130771996;
        public static final int buttonSize = 2130771997;
        public static final int cameraBearing = 2130771981;
        public static final int cameraTargetLat = 2130771982;
        public static final int cameraTargetLng = 2130771983;
        public static final int cameraTilt = 2130771984;
        public static final int cameraZoom = 2130771985;
        public static final int circleCrop = 2130771979;
        public static final int colorScheme = 2130771998;
        public static final int imageAspectRatio = 2130771978;
        public static final int imageAspectRatioAdjust = 2130771977;
        public static final int liteMode = 2130771986;
        public static final int mapType = 2130771980;
        public static final int scopeUris = 2130771999;
        public static final int uiCompass = 2130771987;
        public static final int uiMapToolbar = 2130771995;
        public static final int uiRotateGestures = 2130771988;
        public static final int uiScrollGestures = 2130771989;
        public static final int uiTiltGestures = 2130771990;
        public static final int uiZoomControls = 2130771991;
        public static final int uiZoomGestures = 2130771992;
        public static final int useViewLifecycle = 2130771993;
        public static final int zOrderOnTop = 2130771994;
    }
}
