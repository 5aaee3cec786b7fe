package com.ixdetix.butterfly;

public final class R {
    public static final class array {
        public static final int select_share_methods=0x7f060000;
    }
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
    }
    public static final class drawable {
        public static final int current=0x7f020000;
        public static final int file_package=0x7f020001;
        public static final int go=0x7f020002;
        public static final int go_1=0x7f020003;
        public static final int go_s=0x7f020004;
        public static final int go_s_1=0x7f020005;
        public static final int ic_menu_add=0x7f020006;
        public static final int ic_menu_delete=0x7f020007;
        public static final int ic_menu_refresh=0x7f020008;
        public static final int ic_menu_send=0x7f020009;
        public static final int ic_menu_set_wallpaper=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int more=0x7f02000c;
        public static final int mylibrary=0x7f02000d;
        public static final int mywallpaper=0x7f02000e;
        public static final int next=0x7f02000f;
        public static final int next1=0x7f020010;
        public static final int next_press1=0x7f020011;
        public static final int next_s=0x7f020012;
        public static final int no=0x7f020013;
        public static final int prev=0x7f020014;
        public static final int prev1=0x7f020015;
        public static final int prev_press1=0x7f020016;
        public static final int prev_s=0x7f020017;
        public static final int toast_warnning=0x7f020018;
        public static final int xml_btn_goto=0x7f020019;
        public static final int xml_btn_next=0x7f02001a;
        public static final int xml_btn_next1=0x7f02001b;
        public static final int xml_btn_prev=0x7f02001c;
        public static final int xml_btn_prev1=0x7f02001d;
    }
    public static final class id {
        public static final int BANNER=0x7f070000;
        public static final int IAB_BANNER=0x7f070002;
        public static final int IAB_LEADERBOARD=0x7f070003;
        public static final int IAB_MRECT=0x7f070001;
        public static final int adview=0x7f070009;
        public static final int album=0x7f070004;
        public static final int btn_goto=0x7f07000e;
        public static final int cat_progressbar=0x7f070010;
        public static final int category_list=0x7f07000f;
        public static final int delete_save_as=0x7f070023;
        public static final int deletealbum=0x7f070024;
        public static final int grid=0x7f070011;
        public static final int grid_img=0x7f070012;
        public static final int hsv=0x7f070013;
        public static final int image=0x7f070014;
        public static final int img_progressbar=0x7f070017;
        public static final int mylib_layer=0x7f070019;
        public static final int next=0x7f07000c;
        public static final int next1=0x7f070016;
        public static final int page_info=0x7f07000d;
        public static final int prev=0x7f07000b;
        public static final int prev1=0x7f070015;
        public static final int progress_layout=0x7f07000a;
        public static final int refresh=0x7f07001d;
        public static final int save=0x7f070020;
        public static final int save_image=0x7f070021;
        public static final int savegrid=0x7f07001e;
        public static final int set_wallpaper=0x7f07001f;
        public static final int set_wallpaper_save_as=0x7f070022;
        public static final int share=0x7f070026;
        public static final int shortcut=0x7f070025;
        public static final int tv_txt_cat=0x7f070005;
        public static final int tv_txt_cat1=0x7f070006;
        public static final int tv_txt_cat2=0x7f070007;
        public static final int top_layout=0x7f070008;
        public static final int txt_progress=0x7f070018;
        public static final int web=0x7f07001b;
        public static final int webparent=0x7f07001a;
        public static final int wv_page=0x7f07001c;
    }
    public static final class layout {
        public static final int album_list=0x7f030000;
        public static final int category=0x7f030001;
        public static final int grid=0x7f030002;
        public static final int grid_img=0x7f030003;
        public static final int image=0x7f030004;
        public static final int image_library=0x7f030005;
        public static final int main=0x7f030006;
        public static final int more_app=0x7f030007;
    }
    public static final class menu {
        public static final int apk_menu=0x7f090000;
        public static final int grid_menu=0x7f090001;
        public static final int image_menu=0x7f090002;
        public static final int image_save_as_menu=0x7f090003;
        public static final int local_menu=0x7f090004;
        public static final int menu=0x7f090005;
    }
    public static final class string {
        public static final int alertdialog_share=0x7f080028;
        public static final int app_name=0x7f080001;
        public static final int appurl=0x7f080002;
        public static final int btn_cancel=0x7f080007;
        public static final int btn_ok=0x7f080010;
        public static final int btn_yes=0x7f080006;
        public static final int filter_domain=0x7f08000f;
        public static final int hello=0x7f080000;
        public static final int nosdcard=0x7f080033;
        public static final int page_info_head=0x7f080009;
        public static final int search_hint=0x7f080032;
        public static final int tip_loading=0x7f080003;
        public static final int tip_set_shortcut=0x7f080027;
        public static final int title_bestapk=0x7f08002f;
        public static final int title_morealumb=0x7f08002e;
        public static final int title_myalumb=0x7f08002d;
        public static final int txt_album_save=0x7f08001b;
        public static final int txt_album_save_exist=0x7f08001d;
        public static final int txt_bookmark_title=0x7f08000c;
        public static final int txt_choice=0x7f08002b;
        public static final int txt_delbookmark_body=0x7f08000d;
        public static final int txt_delete_image=0x7f080023;
        public static final int txt_deletealbum=0x7f08000a;
        public static final int txt_deletealbum_msg=0x7f08000b;
        public static final int txt_download_msg=0x7f080011;
        public static final int txt_download_msg_cancel=0x7f080013;
        public static final int txt_download_msg_error=0x7f080012;
        public static final int txt_image_save=0x7f08001a;
        public static final int txt_image_save_exist=0x7f08001c;
        public static final int txt_lastimg_body=0x7f080021;
        public static final int txt_lastimg_title=0x7f080020;
        public static final int txt_localimg=0x7f080030;
        public static final int txt_mailcontent=0x7f080029;
        public static final int txt_mailsubject=0x7f08002a;
        public static final int txt_netimg=0x7f080031;
        public static final int txt_no_image=0x7f080024;
        public static final int txt_no_wifi_connection=0x7f080015;
        public static final int txt_no_wifi_data=0x7f080016;
        public static final int txt_quit_body=0x7f080005;
        public static final int txt_quit_title=0x7f080004;
        public static final int txt_refresh=0x7f080008;
        public static final int txt_save_only=0x7f080022;
        public static final int txt_savecollection=0x7f080018;
        public static final int txt_saveimage=0x7f080017;
        public static final int txt_setWallpaper_body=0x7f08001f;
        public static final int txt_setWallpaper_title=0x7f08001e;
        public static final int txt_setwallpaper=0x7f080019;
        public static final int txt_share=0x7f080026;
        public static final int txt_shortcut=0x7f080025;
        public static final int txt_viewimgtips=0x7f08002c;
        public static final int txt_wifi_none_title=0x7f080014;
        public static final int txt_wifi_warning=0x7f080034;
        public static final int webimgrooturlHtml=0x7f08000e;
    }
    public static final class styleable {
        public static final int[] com_google_ads_AdView={
            0x7f010000, 0x7f010001
        };
        public static final int com_google_ads_AdView_adSize=0;
        public static final int com_google_ads_AdView_adUnitId=1;
    }
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
    public static final class anim {
        public static final int anim=0x7f040000;
    }
}
