package com.welvodor.bursly;

public final class R {

    public static final class id {
        public static final int addButton = 2131034140;
        public static final int bannerview = 2131034137;
        public static final int currencyText = 2131034138;
        public static final int refreshButton = 2131034142;
        public static final int subtractButton = 2131034141;
        public static final int wallButton = 2131034139;
    }

    public static final class layout {
        public static final int main = 2130903054;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }
}
