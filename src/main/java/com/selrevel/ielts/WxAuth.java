package com.selrevel.ielts;

/**
 * 微信 OAuth 结果的全局桥接：{@link #deliver} 把授权结果转交给当前注册的 {@link Bridge}，
 * 再由 MainActivity 转成 {@code window.__tyWxCallback({ errCode, code })} 推回 JS。
 */
public final class WxAuth {

    /** 微信分配的 AppID。 */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String SCOPE = "snsapi_userinfo";

    public interface Bridge {
        /**
         * @param errCode 授权结果码
         * @param code    授权 code
         * @param state   请求时带的 state
         */
        void onAuthResult(int errCode, String code, String state);
    }

    private static volatile Bridge bridge;

    private WxAuth() {}

    static void setBridge(Bridge b) { bridge = b; }

    static void clearBridge(Bridge b) {
        if (bridge == b) bridge = null;
    }

    public static void deliver(int errCode, String code, String state) {
        Bridge b = bridge;
        if (b != null) b.onAuthResult(errCode, code, state);
    }
}
