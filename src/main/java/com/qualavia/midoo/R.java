package com.qualavia.midoo;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int method = 2131492865;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Midoo = 2131361802;
        public static int Theme_Midoo_Transparent = 2131361803;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int ime_name = 2131296270;

        private string() {
        }
    }

    public static final class drawable {
        public static int kb_ai_arrow_left_arrow_right = 2130968582;
        public static int kb_ai_paperplane_fill = 2130968583;
        public static int kb_ai_speaker_wave_2_fill = 2130968584;
        public static int kb_bar_arrow_left_and_right = 2130968585;
        public static int kb_bar_arrow_up_and_down = 2130968586;
        public static int kb_bar_arrow_up_arrow_down = 2130968587;
        public static int kb_bar_arrow_up_square = 2130968588;
        public static int kb_bar_bubble_left_and_bubble_right = 2130968589;
        public static int kb_bar_bubble_left_and_bubble_right_fill = 2130968590;
        public static int kb_bar_character_bubble = 2130968591;
        public static int kb_bar_character_bubble_fill = 2130968592;
        public static int kb_bar_character_textbox = 2130968593;
        public static int kb_bar_chevron_down = 2130968594;
        public static int kb_bar_chevron_up = 2130968595;
        public static int kb_bar_circle_grid_3x3 = 2130968596;
        public static int kb_bar_delete_left = 2130968597;
        public static int kb_bar_doc_on_clipboard = 2130968598;
        public static int kb_bar_doc_on_clipboard_fill = 2130968599;
        public static int kb_bar_face_smiling = 2130968600;
        public static int kb_bar_gearshape = 2130968601;
        public static int kb_bar_globe = 2130968602;
        public static int kb_bar_graduationcap = 2130968603;
        public static int kb_bar_iphone = 2130968604;
        public static int kb_bar_iphone_radiowaves_left_and_right = 2130968605;
        public static int kb_bar_keyboard = 2130968606;
        public static int kb_bar_keyboard_chevron_compact_down = 2130968607;
        public static int kb_bar_laptopcomputer = 2130968608;
        public static int kb_bar_lock_open_fill = 2130968609;
        public static int kb_bar_magnifyingglass = 2130968610;
        public static int kb_bar_mic = 2130968611;
        public static int kb_bar_paintpalette = 2130968612;
        public static int kb_bar_pencil_and_scribble = 2130968613;
        public static int kb_bar_pin = 2130968614;
        public static int kb_bar_pin_slash = 2130968615;
        public static int kb_bar_rectangle_split_2x1 = 2130968616;
        public static int kb_bar_sparkles = 2130968617;
        public static int kb_bar_speaker_wave_2 = 2130968618;
        public static int kb_bar_speaker_wave_2_fill = 2130968619;
        public static int kb_bar_square_grid_2x2 = 2130968620;
        public static int kb_bar_text_append = 2130968621;
        public static int kb_bar_text_bubble = 2130968622;
        public static int kb_bar_trash = 2130968623;
        public static int kb_bar_xmark = 2130968624;
        public static int kb_key_capslock_fill = 2130968625;
        public static int kb_key_delete_left = 2130968626;
        public static int kb_key_globe = 2130968627;
        public static int kb_key_shift = 2130968628;
        public static int kb_key_shift_fill = 2130968629;
        public static int kb_key_space = 2130968630;

        private drawable() {
        }
    }
}
