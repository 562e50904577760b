package pl.garrinix.acmobile_new;

public final class R {
    public static final class xml {
        public static final int account_preferences=0x7f040000;
        public static final int authenticator=0x7f040001;
        public static final int syncadapter=0x7f040002;
    }
    public static final class string {
        /**
         * Object permission
         */
        public static final int ERROR_NO_OBJECT_PERMISSION=0x7f07001b;
        public static final int GHS_INVALID_DATE_RANGE=0x7f070036;
        public static final int NO_CHECK_LOGIN_CLIENT_DISABLED=0x7f07001c;
        public static final int NO_CHECK_LOGIN_ERROR=0x7f07001a;
        public static final int NO_CHECK_LOGIN_NO_CLIENT=0x7f070017;
        public static final int NO_CHECK_LOGIN_NO_CLIENTNAME=0x7f070015;
        public static final int NO_CHECK_LOGIN_NO_USER=0x7f070019;
        public static final int NO_CHECK_LOGIN_NO_USERLOGIN=0x7f070014;
        public static final int NO_CHECK_LOGIN_USER_DISABLED=0x7f070018;
        public static final int NO_CHECK_LOGIN_WRONG_PASSWORD=0x7f070016;
        public static final int OK=0x7f070011;

        /**
         * Permission
         */
        public static final int PERMISSION_DENIED=0x7f070010;
        public static final int PERMISSION_ACTION_DENIED=0x7f070013;
        public static final int UNKNOWN=0x7f070012;
        public static final int activity_title_trip_select_date=0x7f070049;
        public static final int add_acount_button=0x7f070037;
        public static final int agaccount=0x7f07000a;
        public static final int angle_label=0x7f070065;
        public static final int app_name=0x7f070000;
        public static final int context_menu_details=0x7f070032;
        public static final int context_menu_history=0x7f070031;
        public static final int context_menu_map=0x7f070033;
        public static final int days_unit=0x7f07004a;
        public static final int driver_=0x7f070046;
        public static final int gps_stat_3d=0x7f07002d;
        public static final int gps_stat_actual=0x7f07002b;
        public static final int gps_stat_antena_error=0x7f07002e;
        public static final int gps_stat_gps_damage=0x7f07002f;
        public static final int gps_stat_gps_off=0x7f07002a;
        public static final int gps_stat_memory=0x7f07002c;
        public static final int help=0x7f07005e;
        public static final int hist_date_select_activiti_label=0x7f07003f;
        public static final int history_=0x7f070054;
        public static final int history_buton_label=0x7f070027;
        public static final int history_downloading=0x7f07003e;
        public static final int install_msg=0x7f070063;
        public static final int install_title=0x7f070064;
        public static final int klient=0x7f070025;
        public static final int km_h=0x7f070056;
        public static final int label_do=0x7f070020;
        public static final int label_od=0x7f07001f;
        public static final int login=0x7f070005;
        public static final int login_activity_loginfail_text_pwmissing=0x7f070008;
        public static final int login_activity_newaccount_text=0x7f070007;
        public static final int login_help_url=0x7f070062;
        public static final int login_method_icon=0x7f070061;
        public static final int map=0x7f070042;
        public static final int map_button_label=0x7f070026;
        public static final int map_help=0x7f07005b;
        public static final int map_hide_labels=0x7f070059;
        public static final int map_show_labels=0x7f070043;
        public static final int max_time_24h=0x7f07003d;
        public static final int menu_filter=0x7f070001;
        public static final int menu_settings=0x7f070002;
        public static final int message_starttime_before_endtime=0x7f070030;
        public static final int min_raport_date=0x7f07005d;
        public static final int name=0x7f07000b;
        public static final int navigate_button=0x7f07003c;
        public static final int navteq_map_lang=0x7f070067;
        public static final int network_error=0x7f070034;
        public static final int network_timeout=0x7f070035;
        public static final int no=0x7f070058;
        public static final int no_data=0x7f070052;
        public static final int no_data_found=0x7f07001e;
        public static final int no_history_found=0x7f07001d;
        public static final int no_location=0x7f07003a;
        public static final int object_icon=0x7f070021;
        public static final int object_icon_disposition=0x7f07005f;
        public static final int password=0x7f070024;
        public static final int payment_warning=0x7f07004d;
        public static final int play_pauza=0x7f070029;
        public static final int satelit=0x7f070041;
        public static final int share_msg_title=0x7f070066;
        public static final int show_all=0x7f070040;
        public static final int show_button_label=0x7f070022;
        public static final int stat_req_done_toast=0x7f070045;
        public static final int stat_request_button=0x7f070039;
        public static final int stat_request_sending=0x7f07004c;
        public static final int status_request_permission_erro_toast=0x7f070044;
        public static final int tel_icon=0x7f070060;
        public static final int time_=0x7f070028;
        public static final int title_activity_history_map=0x7f070038;
        public static final int title_activity_login=0x7f070006;
        public static final int title_activity_main=0x7f070003;
        public static final int title_activity_map=0x7f070004;
        public static final int title_activity_trip=0x7f070048;
        public static final int trip_button_label=0x7f07004b;
        public static final int trip_report=0x7f070047;
        public static final int trips_=0x7f070055;
        /**
         * Authentication
         */
        public static final int ui_activity_authenticating=0x7f070009;
        public static final int user=0x7f070023;
        public static final int veh_infi_help=0x7f07005c;
        /**
         * Vehicle info labels
         */
        public static final int veh_info_altitude=0x7f07000d;
        public static final int veh_info_gps=0x7f07000f;
        public static final int veh_info_m_npm_=0x7f07000e;
        public static final int veh_info_separator_coords=0x7f070050;
        public static final int veh_info_separator_driver=0x7f070053;
        public static final int veh_info_separator_location=0x7f07004f;
        public static final int veh_info_separator_object=0x7f070051;
        public static final int veh_info_separator_state=0x7f07004e;
        public static final int veh_info_speed=0x7f07000c;
        public static final int veh_list_help=0x7f07005a;
        public static final int veh_no_name=0x7f07003b;
        public static final int yes=0x7f070057;
    }
    public static final class menu {
        public static final int context_menu=0x7f080000;
        public static final int menu_with_help_only=0x7f080001;
        public static final int veh_details=0x7f080002;
        public static final int veh_list_menu=0x7f080003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int ag_bubble=0x7f030001;
        public static final int bonuspack_bubble=0x7f030002;
        public static final int dates_select=0x7f030003;
        public static final int fragment_pager=0x7f030004;
        public static final int history_date_select=0x7f030005;
        public static final int history_map=0x7f030006;
        public static final int main_layout=0x7f030014;
        public static final int map_activity=0x7f030007;
        public static final int map_label=0x7f030008;
        public static final int pinned_list_item=0x7f030009;
        public static final int pinned_list_item_header=0x7f03000a;
        public static final int port_lap_and_list=0x7f03000b;
        public static final int report=0x7f03000c;
        public static final int trip_elem=0x7f03000d;
        public static final int trip_report_fragment=0x7f03000e;
        public static final int veh_details=0x7f03000f;
        public static final int veh_list=0x7f030010;
        public static final int veh_list_fragment=0x7f030011;
        public static final int veh_list_item=0x7f030012;
        public static final int veh_list_with_map=0x7f030013;
    }
    public static final class id {
        public static final int FrameLayout1=0x7f09001a;
        public static final int LinearLayout1=0x7f090019;
        public static final int LinearLayout2=0x7f090030;
        public static final int RelativeLayout1=0x7f09001c;
        public static final int RelativeLayout2=0x7f090032;
        public static final int RelativeLayout_bject=0x7f090037;
        public static final int RelativeLayout_driver=0x7f090040;
        public static final int accounts_spinner=0x7f09004c;
        public static final int add_accounts_button=0x7f09004d;
        public static final int angle_label=0x7f09003b;
        public static final int bubble_description=0x7f09000a;
        public static final int bubble_image=0x7f090008;
        public static final int bubble_moreinfo=0x7f09000b;
        public static final int bubble_subdescription=0x7f09000c;
        public static final int bubble_title=0x7f090009;
        public static final int button1=0x7f09004a;
        public static final int buttons_container=0x7f09002f;
        public static final int cmenu_history=0x7f090055;
        public static final int cmenu_info=0x7f090054;
        public static final int cmenu_map=0x7f090053;
        public static final int cmenu_trip_report=0x7f090056;
        public static final int date_do_val=0x7f090015;
        public static final int date_od_val=0x7f090011;
        public static final int date_select_fragment=0x7f090018;
        public static final int date_selector_button=0x7f090016;
        public static final int description=0x7f09002d;
        public static final int do_label=0x7f090012;
        public static final int driver_name=0x7f090043;
        public static final int driver_tel=0x7f090044;
        public static final int edit_client=0x7f090000;
        public static final int edit_password=0x7f090001;
        public static final int edit_user=0x7f090004;
        public static final int frameLayout1=0x7f09004e;
        public static final int header_text=0x7f090025;
        public static final int header_text_driver=0x7f09003f;
        public static final int header_text_location=0x7f090031;
        public static final int header_text_obj=0x7f090036;
        public static final int header_text_state=0x7f090045;
        public static final int hist_time=0x7f09001f;
        public static final int image_login_method=0x7f090041;
        public static final int label_od=0x7f09000d;
        public static final int linearLayout1=0x7f09000f;
        public static final int linearLayout2=0x7f090013;
        public static final int list_divider=0x7f090024;
        public static final int list_fragment_in_list_activity=0x7f090026;
        public static final int list_item=0x7f090023;
        public static final int login_button=0x7f090006;
        public static final int map=0x7f09001b;
        public static final int map_fragment_in_list_activity=0x7f090027;
        public static final int map_fragment_in_map_activity=0x7f090020;
        public static final int menu_help=0x7f090057;
        public static final int menu_search=0x7f09005c;
        public static final int message=0x7f090007;
        public static final int pager=0x7f090017;
        public static final int playButton=0x7f09001d;
        public static final int scrollView1=0x7f09002e;
        public static final int seekBar1=0x7f09001e;
        public static final int speed_label=0x7f090038;
        public static final int start_time=0x7f09002b;
        public static final int telButton=0x7f090042;
        public static final int textView2=0x7f090005;
        public static final int textView3=0x7f090003;
        public static final int textView4=0x7f090002;
        public static final int textView7=0x7f09003a;
        public static final int time_do_val=0x7f090014;
        public static final int time_od_val=0x7f090010;
        public static final int trip_duration=0x7f09002c;
        public static final int trip_fragment_in_activity=0x7f090028;
        public static final int trip_icon=0x7f090029;
        public static final int trip_times=0x7f09002a;
        public static final int veh_icon=0x7f090021;
        public static final int veh_icon_bg=0x7f09003d;
        public static final int veh_icon_fg=0x7f09003e;
        public static final int veh_info_angle_val=0x7f09003c;
        public static final int veh_info_coords_label=0x7f090034;
        public static final int veh_info_gps=0x7f090048;
        public static final int veh_info_gps_val=0x7f090049;
        public static final int veh_info_history_button=0x7f09004b;
        public static final int veh_info_location_desc_val=0x7f090033;
        public static final int veh_info_location_val=0x7f090035;
        public static final int veh_info_menu_help=0x7f09005b;
        public static final int veh_info_menu_map=0x7f090058;
        public static final int veh_info_menu_navigate=0x7f09005a;
        public static final int veh_info_menu_status=0x7f090059;
        public static final int veh_info_speed_val=0x7f090039;
        public static final int veh_info_time=0x7f090046;
        public static final int veh_info_time_val=0x7f090047;
        public static final int veh_label=0x7f090022;
        public static final int veh_list_item_icon_bg=0x7f09004f;
        public static final int veh_list_item_icon_fg=0x7f090050;
        public static final int veh_list_item_location=0x7f090052;
        public static final int veh_list_item_name=0x7f090051;
        public static final int warning_info=0x7f09000e;
    }
    public static final class drawable {
        public static final int bg_map_label=0x7f020000;
        public static final int bonuspack_bubble=0x7f020001;
        public static final int btn_moreinfo=0x7f020002;
        public static final int clickable=0x7f020003;
        public static final int dallas_bir_nfcard=0x7f020004;
        public static final int default_driver=0x7f020005;
        public static final int here_blue=0x7f020006;
        public static final int here_white=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_list_bg_gray=0x7f020009;
        public static final int ic_list_bg_green=0x7f02000a;
        public static final int ic_list_bg_yelow=0x7f02000b;
        public static final int ic_map_bg_green=0x7f02000c;
        public static final int ic_map_bg_green_stop=0x7f02000d;
        public static final int ic_map_bg_stop_gray=0x7f02000e;
        public static final int ic_map_bg_stop_yelow=0x7f02000f;
        public static final int ic_trip_go=0x7f020010;
        public static final int ic_trip_stop=0x7f020011;
        public static final int map_boat=0x7f020012;
        public static final int map_hum=0x7f020013;
        public static final int map_machine=0x7f020014;
        public static final int map_others=0x7f020015;
        public static final int map_pack=0x7f020016;
        public static final int map_plane=0x7f020017;
        public static final int map_tir=0x7f020018;
        public static final int map_trailer=0x7f020019;
        public static final int map_truck=0x7f02001a;
        public static final int map_veh=0x7f02001b;
        public static final int moreinfo_arrow=0x7f02001c;
        public static final int moreinfo_arrow_pressed=0x7f02001d;
        public static final int tacho=0x7f02001e;
    }
    public static final class color {
        public static final int pinned_header_background=0x7f050000;
        public static final int pinned_header_text=0x7f050001;
    }
    public static final class bool {
        public static final int has_two_panes=0x7f060000;
    }
    public static final class attr {
    }
}
