package com.elberix.nqsdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 2131099846;

        private drawable() {
        }
    }


}
