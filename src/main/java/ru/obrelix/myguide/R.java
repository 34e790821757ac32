package ru.obrelix.myguide;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int excursion_download_devider=0x7f020000;
        public static final int excursion_list_devider=0x7f020001;
        public static final int excursion_list_selector=0x7f020002;
        public static final int excursion_list_selector_background=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon_main_content=0x7f020005;
        public static final int icon_main_content_pressed=0x7f020006;
        public static final int icon_main_content_selector=0x7f020007;
        public static final int icon_main_demo=0x7f020008;
        public static final int icon_main_demo_pressed=0x7f020009;
        public static final int icon_main_demo_selector=0x7f02000a;
        public static final int icon_main_info=0x7f02000b;
        public static final int icon_main_info_pressed=0x7f02000c;
        public static final int icon_main_info_selector=0x7f02000d;
        public static final int icon_main_walk=0x7f02000e;
        public static final int icon_main_walk_pressed=0x7f02000f;
        public static final int icon_main_walk_selector=0x7f020010;
        public static final int icon_settings=0x7f020011;
        public static final int icon_settings_pressed=0x7f020012;
        public static final int image_spb=0x7f020013;
        public static final int main_background=0x7f020014;
        public static final int main_button1_selector=0x7f020015;
        public static final int main_button2_selector=0x7f020016;
        public static final int main_button_settings_selector=0x7f020017;
        public static final int main_button_text_selector=0x7f020018;
        public static final int myguide_logo=0x7f020019;
        public static final int settings_selector=0x7f02001a;
        public static final int table_indicator=0x7f02001b;
        public static final int toolbar_button_selector=0x7f02001c;
        public static final int toolbar_button_text_selector=0x7f02001d;
    }
    public static final class color {
        public static final int btn_background_color_1=0x7f050000;
        public static final int btn_background_color_2=0x7f050001;
        public static final int btn_text_color=0x7f050002;
        public static final int btn_text_color_pressed=0x7f050003;
        public static final int colorPrimaryDark=0x7f050004;
        public static final int exc_list_background=0x7f050005;
        public static final int exc_list_background_pressed=0x7f050006;
        public static final int exc_list_divider=0x7f050007;
        public static final int exc_list_text=0x7f050008;
        public static final int exc_list_text_small=0x7f050009;
        public static final int main_background=0x7f05000a;
        public static final int settings_background=0x7f05000b;
        public static final int settings_focused=0x7f05000c;
        public static final int settings_pressed=0x7f05000d;
        public static final int settings_text=0x7f05000e;
        public static final int text_background=0x7f05000f;
        public static final int text_color=0x7f050010;
        public static final int text_dark_gray=0x7f050011;
        public static final int toolbar=0x7f050012;
        public static final int toolbar_button=0x7f050013;
        public static final int toolbar_system=0x7f050014;
        public static final int toolbar_text=0x7f050015;
    }
    public static final class array {
        public static final int info_captions=0x7f040000;
        public static final int languages_list=0x7f040001;
    }
    public static final class id {
        public static final int TextViewTab1=0x7f080019;
        public static final int buttonBuy=0x7f080007;
        public static final int buttonCancel=0x7f08000c;
        public static final int buttonDemoExc=0x7f080010;
        public static final int buttonDetails=0x7f080006;
        public static final int buttonDownloadExcursion=0x7f080017;
        public static final int buttonGo=0x7f08002e;
        public static final int buttonNext=0x7f08002d;
        public static final int buttonNo=0x7f08000b;
        public static final int buttonPlay=0x7f08002c;
        public static final int buttonSettings=0x7f08001c;
        public static final int buttonYes=0x7f08000d;
        public static final int button_buy_image=0x7f080025;
        public static final int button_buy_text=0x7f080026;
        public static final int button_demo_image=0x7f08001f;
        public static final int button_demo_text=0x7f080020;
        public static final int button_info_image=0x7f080028;
        public static final int button_info_text=0x7f080029;
        public static final int button_walk_image=0x7f080022;
        public static final int button_walk_text=0x7f080023;
        public static final int desc=0x7f08002a;
        public static final int excName=0x7f080015;
        public static final int excSize=0x7f080016;
        public static final int excursionInfoAnnounce=0x7f08000f;
        public static final int excursionInfoImage=0x7f080008;
        public static final int excursiondetails=0x7f080014;
        public static final int excursionimage=0x7f080011;
        public static final int excursionname=0x7f080012;
        public static final int form_main=0x7f080002;
        public static final int form_wait=0x7f080000;
        public static final int imageView1=0x7f08001d;
        public static final int label1=0x7f080013;
        public static final int layoutButton1=0x7f08001e;
        public static final int layoutButton2=0x7f080021;
        public static final int layoutButton3=0x7f080024;
        public static final int layoutButton4=0x7f080027;
        public static final int linearLayout1=0x7f080031;
        public static final int linearLayout_info_btn1=0x7f08002b;
        public static final int listView1=0x7f080030;
        public static final int pager=0x7f08001a;
        public static final int pager_header=0x7f08001b;
        public static final int progressBar1=0x7f080001;
        public static final int scrollView1=0x7f08000e;
        public static final int scrollView12=0x7f080018;
        public static final int spinnerLanguage2=0x7f080033;
        public static final int textMessage=0x7f08002f;
        public static final int textView=0x7f080032;
        public static final int textView1=0x7f080003;
        public static final int textViewCost=0x7f080004;
        public static final int textViewCostValue=0x7f080005;
        public static final int textViewMessage=0x7f08000a;
        public static final int tv_contentDetails=0x7f080009;
    }
    public static final class layout {
        public static final int buy_content=0x7f030000;
        public static final int content_details=0x7f030001;
        public static final int dialog=0x7f030002;
        public static final int excursion_info=0x7f030003;
        public static final int excursion_select=0x7f030004;
        public static final int excursion_select_row_view=0x7f030005;
        public static final int excursions_download=0x7f030006;
        public static final int excursions_download_row_view=0x7f030007;
        public static final int fragment_tab1=0x7f030008;
        public static final int information=0x7f030009;
        public static final int main=0x7f03000a;
        public static final int object_info=0x7f03000b;
        public static final int progress_dialog=0x7f03000c;
        public static final int review_mode=0x7f03000d;
        public static final int settings=0x7f03000e;
        public static final int simple_spinner_dropdown_item=0x7f03000f;
        public static final int simple_spinner_item=0x7f030010;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int btn_buy=0x7f060001;
        public static final int btn_content=0x7f060002;
        public static final int btn_demo=0x7f060003;
        public static final int btn_details=0x7f060004;
        public static final int btn_exc_show=0x7f060005;
        public static final int btn_exc_start=0x7f060006;
        public static final int btn_excursionmode=0x7f060007;
        public static final int btn_go=0x7f060008;
        public static final int btn_information=0x7f060009;
        public static final int btn_next_obj=0x7f06000a;
        public static final int btn_play=0x7f06000b;
        public static final int btn_reviewmode=0x7f06000c;
        public static final int btn_settings=0x7f06000d;
        public static final int close=0x7f06000e;
        public static final int desc_spb=0x7f06000f;
        public static final int download=0x7f060010;
        public static final int download_exc_complete_message=0x7f060011;
        public static final int download_exc_error=0x7f060012;
        public static final int excursion_size=0x7f060013;
        public static final int exit=0x7f060014;
        public static final int info_free_version=0x7f060015;
        public static final int info_paid_version=0x7f060016;
        public static final int info_safety=0x7f060017;
        public static final int lang_updating=0x7f060018;
        public static final int msg_box_close=0x7f060019;
        public static final int need_to_download_excursions=0x7f06001a;
        public static final int no=0x7f06001b;
        public static final int res_updating=0x7f06001c;
        public static final int res_wait=0x7f06001d;
        public static final int rev_zone1_mge=0x7f06001e;
        public static final int saint_petersburg_mge=0x7f06001f;
        public static final int sdcard_unavailable=0x7f060020;
        public static final int settings_exc_language=0x7f060021;
        public static final int turn_on_gps=0x7f060022;
        public static final int txt_already_owned=0x7f060023;
        public static final int txt_cost=0x7f060024;
        public static final int txt_please_wait=0x7f060025;
        public static final int txt_spb=0x7f060026;
        public static final int txt_thank_you=0x7f060027;
        public static final int update_your_excursions=0x7f060028;
        public static final int yes=0x7f060029;
    }
    public static final class style {
        public static final int CustomDialog=0x7f070000;
        public static final int MyDialog=0x7f070001;
        public static final int Theme_Base=0x7f070002;
        public static final int spinnerDropDownItemStyle=0x7f070003;
        public static final int spinnerItemStyle=0x7f070004;
    }
}
