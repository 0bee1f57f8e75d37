package com.valravel.nippler;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_action_camera=0x7f020000;
        public static final int ic_action_picture=0x7f020001;
        public static final int ic_action_save=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int progress_seekbar=0x7f020004;
    }
    public static final class id {
        public static final int action_settings=0x7f0a000c;
        public static final int ivCaptured=0x7f0a0000;
        public static final int photo_button=0x7f0a0003;
        public static final int photo_label=0x7f0a0004;
        public static final int pick_image=0x7f0a000a;
        public static final int pick_image_button=0x7f0a0007;
        public static final int pick_image_label=0x7f0a0006;
        public static final int prediction_threshold=0x7f0a0001;
        public static final int progressView=0x7f0a0002;
        public static final int progressshape=0x7f0a0008;
        public static final int save_image=0x7f0a000b;
        public static final int take_photo=0x7f0a0009;
        public static final int textView=0x7f0a0005;
    }
    public static final class layout {
        public static final int activity_image=0x7f030000;
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int image=0x7f090000;
        public static final int menu_main=0x7f090001;
    }
    public static final class raw {
        public static final int nip_full_iter_70000=0x7f050000;
        public static final int nip_full_mobile=0x7f050001;
    }
    public static final class string {
        public static final int RETURN_STRING_KEY=0x7f070000;
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070002;
        public static final int error_directory_create_failed=0x7f070003;
        public static final int error_file_not_found=0x7f070004;
        public static final int explain_text=0x7f070005;
        public static final int ivCaptured_contentDescription=0x7f070006;
        public static final int message=0x7f070007;
        public static final int message1=0x7f070008;
        public static final int message2=0x7f070009;
        public static final int message3=0x7f07000a;
        public static final int message4=0x7f07000b;
        public static final int message5=0x7f07000c;
        public static final int message6=0x7f07000d;
        public static final int message7=0x7f07000e;
        public static final int model_file=0x7f07000f;
        public static final int pick_an_image=0x7f070010;
        public static final int pick_image_button=0x7f070011;
        public static final int please_wait=0x7f070012;
        public static final int pref_censor_string=0x7f070013;
        public static final int pref_censor_summary=0x7f070014;
        public static final int pref_string_deep_search=0x7f070015;
        public static final int pref_string_deep_search_summary=0x7f070016;
        public static final int pref_string_filter_similar=0x7f070017;
        public static final int pref_string_filter_similar_summary=0x7f070018;
        public static final int raw_write_directory=0x7f070019;
        public static final int take_a_photo=0x7f07001a;
        public static final int take_photo_button=0x7f07001b;
        public static final int title_activity_main=0x7f07001c;
        public static final int title_activity_settings=0x7f07001d;
        public static final int toast_already_saved=0x7f07001e;
        public static final int toast_load_error=0x7f07001f;
        public static final int toast_saved=0x7f070020;
        public static final int weights_file=0x7f070021;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
        public static final int TestActionBar=0x7f080001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
