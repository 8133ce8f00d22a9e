package com.shockwave.pdfium;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 0x7f04014c;
        public static final int fontProviderAuthority = 0x7f04014e;
        public static final int fontProviderCerts = 0x7f04014f;
        public static final int fontProviderFetchStrategy = 0x7f040150;
        public static final int fontProviderFetchTimeout = 0x7f040151;
        public static final int fontProviderPackage = 0x7f040152;
        public static final int fontProviderQuery = 0x7f040153;
        public static final int fontStyle = 0x7f040154;
        public static final int fontWeight = 0x7f040156;
        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f060107;
        public static final int notification_icon_bg_color = 0x7f060108;
        public static final int notification_material_background_media_default_color = 0x7f060109;
        public static final int primary_text_default_material_dark = 0x7f060110;
        public static final int ripple_material_light = 0x7f06011c;
        public static final int secondary_text_default_material_dark = 0x7f06011d;
        public static final int secondary_text_default_material_light = 0x7f06011e;
        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070082;
        public static final int compat_button_inset_vertical_material = 0x7f070083;
        public static final int compat_button_padding_horizontal_material = 0x7f070084;
        public static final int compat_button_padding_vertical_material = 0x7f070085;
        public static final int compat_control_corner_material = 0x7f070086;
        public static final int notification_action_icon_size = 0x7f070185;
        public static final int notification_action_text_size = 0x7f070186;
        public static final int notification_big_circle_margin = 0x7f070187;
        public static final int notification_content_margin_start = 0x7f070188;
        public static final int notification_large_icon_height = 0x7f070189;
        public static final int notification_large_icon_width = 0x7f07018a;
        public static final int notification_main_column_padding_top = 0x7f07018b;
        public static final int notification_media_narrow_margin = 0x7f07018c;
        public static final int notification_right_icon_size = 0x7f07018d;
        public static final int notification_right_side_padding_top = 0x7f07018e;
        public static final int notification_small_icon_background_padding = 0x7f07018f;
        public static final int notification_small_icon_size_as_large = 0x7f070190;
        public static final int notification_subtext_size = 0x7f070191;
        public static final int notification_top_pad = 0x7f070192;
        public static final int notification_top_pad_large_text = 0x7f070193;
        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f080279;
        public static final int notification_bg = 0x7f08027a;
        public static final int notification_bg_low = 0x7f08027b;
        public static final int notification_bg_low_normal = 0x7f08027c;
        public static final int notification_bg_low_pressed = 0x7f08027d;
        public static final int notification_bg_normal = 0x7f08027e;
        public static final int notification_bg_normal_pressed = 0x7f08027f;
        public static final int notification_icon_background = 0x7f080280;
        public static final int notification_template_icon_bg = 0x7f080281;
        public static final int notification_template_icon_low_bg = 0x7f080282;
        public static final int notification_tile_bg = 0x7f080283;
        public static final int notify_panel_notification_icon_bg = 0x7f080284;
        private drawable() {}
    }

    public static final class id {
        public static final int action0 = 0x7f09002d;
        public static final int action_container = 0x7f090035;
        public static final int action_divider = 0x7f090037;
        public static final int action_image = 0x7f090038;
        public static final int action_text = 0x7f09003e;
        public static final int actions = 0x7f09003f;
        public static final int async = 0x7f09004b;
        public static final int blocking = 0x7f09005d;
        public static final int cancel_action = 0x7f090101;
        public static final int chronometer = 0x7f090134;
        public static final int end_padder = 0x7f090165;
        public static final int forever = 0x7f090180;
        public static final int icon = 0x7f090196;
        public static final int icon_group = 0x7f090197;
        public static final int info = 0x7f0901c8;
        public static final int italic = 0x7f0901cb;
        public static final int line1 = 0x7f09020e;
        public static final int line3 = 0x7f09020f;
        public static final int media_actions = 0x7f09022e;
        public static final int normal = 0x7f090261;
        public static final int notification_background = 0x7f090262;
        public static final int notification_main_column = 0x7f090263;
        public static final int notification_main_column_container = 0x7f090264;
        public static final int right_icon = 0x7f09027e;
        public static final int right_side = 0x7f09027f;
        public static final int status_bar_latest_event_content = 0x7f0902cb;
        public static final int text = 0x7f0902ef;
        public static final int text2 = 0x7f0902f0;
        public static final int time = 0x7f090443;
        public static final int title = 0x7f090444;
        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0a0005;
        public static final int status_bar_notification_info_maxnum = 0x7f0a001c;
        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f0c00a4;
        public static final int notification_action_tombstone = 0x7f0c00a5;
        public static final int notification_media_action = 0x7f0c00a6;
        public static final int notification_media_cancel_action = 0x7f0c00a7;
        public static final int notification_template_big_media = 0x7f0c00a8;
        public static final int notification_template_big_media_custom = 0x7f0c00a9;
        public static final int notification_template_big_media_narrow = 0x7f0c00aa;
        public static final int notification_template_big_media_narrow_custom = 0x7f0c00ab;
        public static final int notification_template_custom_big = 0x7f0c00ac;
        public static final int notification_template_icon_group = 0x7f0c00ad;
        public static final int notification_template_lines_media = 0x7f0c00ae;
        public static final int notification_template_media = 0x7f0c00af;
        public static final int notification_template_media_custom = 0x7f0c00b0;
        public static final int notification_template_part_chronometer = 0x7f0c00b1;
        public static final int notification_template_part_time = 0x7f0c00b2;
        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f10059b;
        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f11016d;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f11016e;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f11016f;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f110170;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f110171;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f110172;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f110173;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f110174;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f110175;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f110176;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f110264;
        public static final int Widget_Compat_NotificationActionText = 0x7f110265;
        private style() {}
    }

    public static final class styleable {
        public static final int[] FontFamily = { 0x7f04014e, 0x7f04014f, 0x7f040150, 0x7f040151, 0x7f040152, 0x7f040153 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = {
                android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
                android.R.attr.ttcIndex, android.R.attr.fontVariationSettings,
                R.attr.font, R.attr.fontStyle, 0x7f040155,
                R.attr.fontWeight, 0x7f040311 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        private styleable() {}
    }
}
