package tv.pandora.vlcplayer;

public final class R {

    public static final class drawable {
        public static int default_thumbnail_audio = 2131165300;
        public static int default_thumbnail_audio_notification = 2131165301;
        public static int default_thumbnail_music = 2131165302;
        public static int default_thumbnail_music_plus = 2131165303;
        public static int default_thumbnail_video = 2131165304;
        public static int default_thumbnail_video_kmp = 2131165305;
        public static int default_thumbnail_video_plus = 2131165306;
        public static int ic_circle = 2131165323;
        public static int ic_circle_white = 2131165324;
        public static int ic_close = 2131165326;
        public static int ic_close_weltabex = 2131165327;
        public static int ic_close_nor = 2131165328;
        public static int ic_close_sel = 2131165329;
        public static int ic_forward10sec = 2131165330;
        public static int ic_weltabex_logo = 2131165332;
        public static int ic_weltabex_logo_kmp = 2131165333;
        public static int ic_weltabex_logo_plus = 2131165334;
        public static int ic_music = 2131165342;
        public static int ic_next = 2131165343;
        public static int ic_next_weltabex = 2131165344;
        public static int ic_next_nor = 2131165345;
        public static int ic_next_sel = 2131165346;
        public static int ic_pause = 2131165347;
        public static int ic_pause_nor = 2131165348;
        public static int ic_pause_popup = 2131165349;
        public static int ic_pause_sel = 2131165350;
        public static int ic_play = 2131165351;
        public static int ic_play_nor = 2131165352;
        public static int ic_play_popup = 2131165353;
        public static int ic_play_sel = 2131165354;
        public static int ic_pop_back = 2131165355;
        public static int ic_pop_big = 2131165356;
        public static int ic_pop_medium = 2131165357;
        public static int ic_pop_small = 2131165358;
        public static int ic_prev = 2131165359;
        public static int ic_prev_weltabex = 2131165360;
        public static int ic_prev_nor = 2131165361;
        public static int ic_prev_sel = 2131165362;
        public static int ic_repeat_nor = 2131165363;
        public static int ic_repeat_sel_all = 2131165364;
        public static int ic_repeat_sel_one = 2131165365;
        public static int ic_repeat_sel_sequence = 2131165366;
        public static int ic_reset = 2131165367;
        public static int ic_rewind10sec = 2131165368;
        public static int ic_shuffle_nor = 2131165369;
        public static int ic_shuffle_sel = 2131165370;
        public static int kmp_basic = 2131165373;
        public static int kmp_basic_kmp = 2131165374;
        public static int kmp_basic_plus = 2131165375;
        public static int launch_background = 2131165376;
        public static int progress_widget = 2131165420;
        public static int ripple = 2131165421;
        public static int widget_default_art = 2131165429;
        public static int widget_default_art_kmp = 2131165430;
        public static int widget_default_art_plus = 2131165431;
        public static int widget_preview_b = 2131165432;
        public static int widget_preview_b_kmp = 2131165433;
        public static int widget_preview_b_plus = 2131165434;
        public static int widget_preview_mini = 2131165435;
        public static int widget_preview_mini_kmp = 2131165436;
        public static int widget_preview_mini_plus = 2131165437;
        public static int widget_preview_square_type1 = 2131165438;
        public static int widget_preview_square_type1_kmp = 2131165439;
        public static int widget_preview_square_type1_plus = 2131165440;
        public static int widget_preview_square_type2 = 2131165441;
        public static int widget_preview_square_type2_kmp = 2131165442;
        public static int widget_preview_square_type2_plus = 2131165443;
        public static int widget_preview_square_type3 = 2131165444;
        public static int widget_preview_square_type3_kmp = 2131165445;
        public static int widget_preview_square_type3_plus = 2131165446;

        private drawable() {
        }
    }

    public static final class id {
        public static int artist = 2131230809;
        public static int backward = 2131230818;
        public static int cover = 2131230868;
        public static int cover_background = 2131230869;
        public static int forward = 2131230934;
        public static int guideline = 2131230946;
        public static int play_pause = 2131231070;
        public static int play_widget_background = 2131231071;
        public static int player_surface = 2131231072;
        public static int popup_background = 2131231074;
        public static int popup_close = 2131231075;
        public static int popup_expand = 2131231076;
        public static int popup_forward10sec = 2131231077;
        public static int popup_next = 2131231078;
        public static int popup_prev = 2131231079;
        public static int popup_rewind10sec = 2131231080;
        public static int popup_size = 2131231081;
        public static int small_size_flag = 2131231141;
        public static int songName = 2131231147;
        public static int subtitle_surface = 2131231172;
        public static int timeline = 2131231215;
        public static int timeline_parent = 2131231216;
        public static int video_play_pause = 2131231238;
        public static int widget_container = 2131231248;

        private id() {
        }
    }

    public static final class layout {
        public static int video_popup = 2131427490;
        public static int widget_b = 2131427492;
        public static int widget_mini = 2131427493;
        public static int widget_square_type1 = 2131427494;
        public static int widget_square_type2 = 2131427495;
        public static int widget_square_type3 = 2131427496;

        private layout() {
        }
    }

    public static final class string {
        public static int allow_draw_overlays_description = 2131755040;
        public static int allow_draw_overlays_title = 2131755041;
        public static int app_widget_name = 2131755045;
        public static int permission_ask_again = 2131755186;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131820827;

        private style() {
        }
    }

    public static final class xml {
        public static int widget_provider_b = 2131951627;
        public static int widget_provider_mini = 2131951628;
        public static int widget_provider_square_type1 = 2131951629;
        public static int widget_provider_square_type2 = 2131951630;
        public static int widget_provider_square_type3 = 2131951631;

        private xml() {
        }
    }

    private R() {
    }
}
