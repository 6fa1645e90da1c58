package com.welvodor.ads;

public final class R {

    public static final class drawable {
        public static final int animal_tycoon = 2130837504;
        public static final int love_test_calculator_vampire = 2130837539;
    }

    public static final class id {
        public static final int webviewMandoBanner = 2131034115;
    }

    public static final class layout {
        public static final int banner = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }
}
