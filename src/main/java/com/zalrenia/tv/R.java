package com.zalrenia.tv;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }

    public static final class drawable {
        public static int channel_logo = 2131099649;

        private drawable() {
        }
    }
}
