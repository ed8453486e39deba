package com.selrevel.ielts;

public final class R {

    public static final class drawable {
        public static final int logo_mark = 0x7F010000;
    }

    public static final class string {
        public static final int alipay_standard_sdk_loading = 0x7F030000;
        public static final int alipay_standard_sdk_loading_go_auth = 0x7F030001;
        public static final int alipay_standard_sdk_loading_go_pay = 0x7F030002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F020000;
    }
}
