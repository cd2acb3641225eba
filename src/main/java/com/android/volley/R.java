package com.android.volley;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int photo_crop_dim_color = 2131099789;
        public static final int photo_crop_highlight_color = 2131099790;
        public static final int solid_black = 2131099809;
    }

    public static final class dimen {
        private dimen() {}
        public static final int photo_crop_stroke_width = 2131165400;
        public static final int photo_crop_width = 2131165401;
        public static final int photo_preview_size = 2131165402;
    }

    public static final class string {
        private string() {}
        public static final int auth_failed = 2131689543;
        public static final int generic_error = 2131689613;
        public static final int generic_server_down = 2131689614;
        public static final int generic_server_timeout = 2131689615;
        public static final int no_internet = 2131689634;
        public static final int no_network_connection = 2131689635;
        public static final int parsing_failed = 2131689636;
    }

}
