/*
 * Hosts one full-screen WebView that loads a fixed start page and exposes a JavaScript object
 * named TyShell for opening external apps, WeChat OAuth login and Alipay payment. onCreate sets up
 * the WebView, stacks a loading overlay and an error overlay above it, and calls startLoad, which
 * arms a 12-second timer. After onPageFinished, the code polls the page's #app element, and
 * readiness, a main-frame error or the timeout decides which overlay remains. Bridge calls check
 * the current page URL against the trusted https host and return a status string at once. Results
 * come back later through window callbacks evaluated on the UI thread, with WeChat results routed
 * through the static WxAuth bridge.
 */
package com.selrevel.ielts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * WebView 薄壳 + JS 桥。
 * <p>
 * 职责：
 * <ol>
 *   <li>起页内联 loading 遮罩 + 12s 超时降级错误页，重试按钮重新加载并重启计时器。</li>
 *   <li>TyShell.pay(orderStr): H5 端唤起支付宝 App 支付。返回 "ok" 表示已发起，
 *       支付结果通过 window.__tyAlipayResult({ resultStatus, result, memo }) 回调。</li>
 *   <li>TyShell.wxLogin(): H5 端发起微信 OAuth 授权。返回 "ok" 表示请求已发出，结果通过
 *       window.__tyWxCallback({ errCode, code }) 回传。</li>
 *   <li>支付、微信登录与外链唤起仅允许在 https:// + 可信域的页面上发起。</li>
 * </ol>
 * </p>
 */
public class MainActivity extends Activity {

    /** 起始页与可信域（支付唤起以它为前提）。 */
    private static final String START_URL = "https://app.example/";
    /**
     * Compared case-insensitively with both the current page host (isTrustedPage) and the origin
     * of media permission requests; plain http on this host does not count as trusted.
     */
    private static final String TRUSTED_HOST = "app.example";

    /** 首屏等待上限（毫秒）。超时显示错误遮罩 + 重试按钮。 */
    private static final long FIRST_PAINT_TIMEOUT_MS = 12_000L;

    /** 轮询 #app 是否就绪的间隔。 */
    private static final long READY_POLL_MS = 250L;

    /** 微信包名 / 自定义 scheme 入口类名。 */
    private static final String WX_PKG = "com.tencent.mm";
    private static final String WX_SCHEME_ACT = WX_PKG + ".plugin.base.stub.WXCustomSchemeEntryActivity";

    /** 界面颜色常量。 */
    private static final int C_BRAND  = 0xFFF5A623;
    private static final int C_TEXT   = 0xFF1A1A1A;
    private static final int C_TEXT2  = 0xFF5A5F66;
    /**
     * Muted grey used for both the loading spinner tint and the loading label.
     */
    private static final int C_TEXT3  = 0xFF9AA0A6;

    /** WebView 主体 + 根布局（遮罩叠在 WebView 上面）。 */
    private WebView webView;
    /**
     * A FrameLayout draws later children above earlier ones, so webView goes in first and
     * bringToFront is used to switch which overlay is on top.
     */
    private FrameLayout root;

    /** 内联加载遮罩。 */
    private View loadingOverlay;

    /** 错误遮罩：加载出错或超时时显示，重试按钮重新加载。 */
    private View errorOverlay;
    /**
     * Receives the text passed to showErrorOverlay; it is created in buildErrorOverlay, so it
     * stays null until buildRoot has run.
     */
    private TextView errorDetail;

    /**
     * Timers and polls are posted on the main looper, so the flags below are read and written on
     * the same thread as the WebView callbacks; onDestroy drops everything pending here.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** 标记本次 startLoad() 是否已首屏完成 / 是否已显示错误。 */
    private boolean hasContentReady = false;
    private boolean hasShownError = false;
    /**
     * Set by startLoad and never cleared, so it only stops polling from running before the first
     * load has been started.
     */
    private boolean loadStarted = false;

    /* ───────────── 微信 SDK 状态 ───────────── */
    private IWXAPI wxApi;
    /**
     * Kept so onDestroy can hand the same instance to WxAuth.clearBridge, which clears the static
     * slot only if it still holds this bridge.
     */
    private WxAuth.Bridge wxBridge;

    /**
     * Fires FIRST_PAINT_TIMEOUT_MS after armTimeout and does nothing once content is ready or an
     * error is already shown, so a late firing cannot cover loaded content or replace a more
     * specific error message.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override public void run() {
            if (hasContentReady || hasShownError) return;
            showErrorOverlay("\u9875\u9762\u52a0\u8f7d\u8d85\u65f6\uff0812 \u79d2\u5185\u672a\u5b8c\u6210\u9996\u5c4f\u6e32\u67d3\uff09");
        }
    };

    /**
     * Order matters here: the WebView must exist before buildRoot adds it, the overlays must exist
     * before startLoad toggles them, and TyShell is added before the first loadUrl so the start
     * page can see it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remote debugging follows the debuggable flag of the app's manifest.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Every load, including a retry, goes to the network instead of the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setForceDark exists from API 29; turning it off keeps the page's own colours next to the
        // white overlays.
        if (Build.VERSION.SDK_INT >= 29) {
            s.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        buildRoot();

        // Both overloads route through openExternalIfNeeded, so every non-http(s) navigation is
        // launched outside the WebView and the WebView does not try to load it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalIfNeeded(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternalIfNeeded(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished may fire more than once for one load, and each call starts its
                // own poll chain; onContentReady guards against acting twice.
                pollFirstPaint(0);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as an image are ignored; only a main-frame failure
                // replaces the page with the error overlay.
                if (request == null || !request.isForMainFrame()) return;
                String desc = error == null ? "" : String.valueOf(error.getDescription());
                // The detail reads as the description, a newline, then "(ERR n)", where n is the
                // error code, or "-" when no error object was given.
                showErrorOverlay(desc + "\n(ERR " + (error == null ? "-" : error.getErrorCode()) + ")");
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The deprecated overload carries no request object, so every call it receives
                // shows the overlay without a frame check.
                showErrorOverlay(description + "\n(ERR " + errorCode + ")");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Audio capture is granted only when the origin is https on the trusted host, the
                // page asked for audio, and the app already holds RECORD_AUDIO, and then only
                // RESOURCE_AUDIO_CAPTURE is granted. If the runtime permission is missing, the
                // system prompt is requested and this request is denied, so the page has to ask
                // again after the user allows it.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        String[] wanted = request.getResources();
                        Uri origin = request.getOrigin();
                        boolean trusted = origin != null && "https".equalsIgnoreCase(origin.getScheme())
                                && TRUSTED_HOST.equalsIgnoreCase(origin.getHost());
                        boolean wantAudio = false;
                        // trusted is tested inside the loop, so an untrusted origin never sets
                        // wantAudio and ends in deny().
                        for (String r : wanted) {
                            if (trusted && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                                wantAudio = true; break;
                            }
                        }
                        if (wantAudio && hasMicPermission()) {
                            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                        } else if (wantAudio) {
                            requestMic();
                            request.deny();
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });

        // Prompts at startup only when RECORD_AUDIO is not yet granted; the answer arrives in
        // onRequestPermissionsResult.
        requestMic();
        // If the SDK throws, wxApi stays null and wxLogin later returns "fail" instead of the
        // activity failing to start.
        initWechat();

        // Methods of this interface run on a WebView background thread, which is why ShellBridge
        // switches to the UI thread for getUrl and any view work.
        webView.addJavascriptInterface(new ShellBridge(), "TyShell");

        startLoad();
    }

    /**
     * Creates and registers the SDK client with WxAuth.APP_ID, then installs a bridge that posts
     * each auth result to the UI thread, because deliverWxResult evaluates JavaScript on the
     * WebView.
     */
    private void initWechat() {
        try {
            wxApi = WXAPIFactory.createWXAPI(this, WxAuth.APP_ID, true);
            wxApi.registerApp(WxAuth.APP_ID);
        } catch (Throwable t) {
            // 微信 SDK 初始化失败时 wxLogin 返回 "fail"，不阻断 WebView 启动
            wxApi = null;
            // Returning here skips creating wxBridge, so a failed init registers nothing with
            // WxAuth.
            return;
        }
        wxBridge = new WxAuth.Bridge() {
            @Override
            public void onAuthResult(final int errCode, final String code, final String state) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { deliverWxResult(errCode, code); }
                });
            }
        };
        WxAuth.setBridge(wxBridge);
    }

    /** 回调授权结果给 H5：__tyWxCallback({ errCode, code })，600ms 后再补发一次。 */
    private void deliverWxResult(final int errCode, final String code) {
        // Produces, for example,
        // window.__tyWxCallback&&window.__tyWxCallback({errCode:0,code:"abc"}); a null code
        // becomes the JS literal null, and the && guard makes it a no-op if the page has not
        // defined the callback.
        final String js = "window.__tyWxCallback&&window.__tyWxCallback({"
                + "errCode:" + errCode + "," + "code:" + (code == null ? "null" : ("\"" + escapeJs(code) + "\""))
                + "})";
        postJs(js);
        // The resend after 600 ms reaches a page that defined the callback late, so a page that
        // was already listening receives the same result twice and must tolerate duplicates.
        if (webView != null) {
            webView.postDelayed(new Runnable() {
                @Override public void run() { postJs(js); }
            }, 600);
        }
    }

    /**
     * Every caller reaches this on the UI thread, through runOnUiThread or webView.postDelayed;
     * after onDestroy the null check makes it a no-op, and evaluation errors are swallowed.
     */
    private void postJs(final String js) {
        if (webView == null) return;
        try {
            webView.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    /** 转义为可放进 JS 双引号字符串的内容。 */
    private static String escapeJs(String s) {
        // Escapes backslash, both quote characters, CR and LF so the value fits in a double-quoted
        // JS literal; for example a"b\c becomes a\"b\\c.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '"':  sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\\': sb.append("\\\\"); break;
                default:   sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /* ============================= 支付宝支付 ============================= */

    /**
     * 在子线程通过支付宝 SDK 唤起支付宝 App 完成支付，再把结果回调 H5：
     * window.__tyAlipayResult({ resultStatus, result, memo })。
     */
    private void doAlipay(final String orderInfo) {
        // Runs on the "shell-alipay" thread started by pay, since payV2 waits for the payment flow
        // to finish. Null results and exceptions are turned into a map with the same three keys,
        // so the page is still sent a result.
        Map<String, String> raw;
        try {
            PayTask task = new PayTask(this);
            // Logs only the SDK version and the order string's length, not its content.
            Log.i("SHELL_ALIPAY", "payV2 start sdk=" + task.getVersion() + " len=" + orderInfo.length());
            raw = task.payV2(orderInfo, true);
            if (raw == null) {
                raw = new HashMap<>();
                // "-1" is set by this shell, not returned by the SDK; memo tells whether payV2
                // returned null or threw.
                raw.put("resultStatus", "-1");
                raw.put("result", "");
                raw.put("memo", "payV2 \u8fd4\u56de null");
            }
        } catch (Throwable t) {
            Log.w("SHELL_ALIPAY", "payV2 threw", t);
            raw = new HashMap<>();
            raw.put("resultStatus", "-1");
            raw.put("result", "");
            raw.put("memo", "\u8c03\u7528\u652f\u4ed8\u5b9d SDK \u5f02\u5e38: " + t);
        }
        Log.i("SHELL_ALIPAY", "payV2 end status=" + raw.get("resultStatus") + " memo=" + raw.get("memo"));
        deliverAlipayResult(raw);
    }

    /**
     * org.json does the quoting, so quotes or newlines in result or memo cannot break the script,
     * and missing keys become "". If building the JSON throws, nothing is delivered. The script is
     * evaluated via runOnUiThread because this method runs on the payment thread.
     */
    private void deliverAlipayResult(final Map<String, String> raw) {
        final String js;
        try {
            JSONObject o = new JSONObject();
            o.put("resultStatus", nullToEmpty(raw.get("resultStatus")));
            o.put("result", nullToEmpty(raw.get("result")));
            o.put("memo", nullToEmpty(raw.get("memo")));
            js = "window.__tyAlipayResult&&window.__tyAlipayResult(" + o.toString() + ")";
        } catch (Throwable t) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override public void run() { postJs(js); }
        });
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * webView.getUrl() 须在 UI 线程读取，这里切到 UI 线程后最多等 1.5s，超时判为不可信。
     * 仅 https + 可信域的页面返回 true。
     */
    private boolean isTrustedPage() {
        // Blocks the calling bridge thread on a latch while the UI thread reads getUrl. A wait
        // longer than 1.5 s, an interrupt, a null or empty URL, or a parse failure all count as
        // untrusted.
        final String[] holder = new String[1];
        // A one-element array lets the Runnable write back a value, since it can only capture
        // effectively final locals.
        final CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    holder[0] = webView == null ? null : webView.getUrl();
                } catch (Throwable ignored) {
                    holder[0] = null;
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            if (!latch.await(1500, TimeUnit.MILLISECONDS)) return false;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so code further up the calling thread can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
        String url = holder[0];
        if (url == null || url.isEmpty()) return false;
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            // Exact host match: https on the trusted host passes, while http on the same host, a
            // subdomain, or a host that only ends with the trusted name all fail.
            return "https".equalsIgnoreCase(u.getScheme())
                    && TRUSTED_HOST.equalsIgnoreCase(host);
        } catch (Throwable t) {
            return false;
        }
    }

    /* ============================= 外链唤起 ============================= */

    /** 唤起外部应用打开链接，含微信定向 fallback。 */
    private void openExternalUrl(String url) {
        if (url.startsWith("weixin://")) {
            if (startWithComponent(WX_PKG, WX_SCHEME_ACT, url)) return;
            ComponentName pick = pickWechatComponent(url);
            if (pick != null && startWithComponent(pick.getPackageName(), pick.getClassName(), url)) return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The target app opens in its own task rather than on top of this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "\u672a\u627e\u5230\u53ef\u6253\u5f00\u8be5\u94fe\u63a5\u7684\u5e94\u7528\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u5b89\u88c5\u652f\u4ed8\u5b9d/\u5fae\u4fe1",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * http and https return false, so the WebView loads them in place whatever the host; any other
     * scheme is launched externally and true tells the WebView to skip it, while null lets it
     * proceed.
     */
    private boolean openExternalIfNeeded(String url) {
        if (url == null) return false;
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        openExternalUrl(url);
        return true;
    }

    /**
     * Returns false whenever startActivity throws, for example when the named component is not
     * installed, so the caller can try the next option.
     */
    private boolean startWithComponent(String pkg, String cls, String url) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setComponent(new ComponentName(pkg, cls));
            startActivity(it);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Scans the activities that resolve the URL and returns the first one in WX_PKG whose class
     * name contains "CustomScheme"; returns null if none match or the query throws.
     */
    private ComponentName pickWechatComponent(String url) {
        try {
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> hits = getPackageManager().queryIntentActivities(probe, 0);
            if (hits == null) return null;
            for (ResolveInfo ri : hits) {
                if (ri.activityInfo == null) continue;
                if (!WX_PKG.equals(ri.activityInfo.packageName)) continue;
                String cls = ri.activityInfo.name;
                if (cls != null && cls.contains("CustomScheme")) {
                    return new ComponentName(ri.activityInfo.packageName, cls);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /* ============================= 程序化视图构建 ============================= */

    private int dp(float d) {
        // Converts dp to pixels and rounds to the nearest one; for example dp(44) at density 2.75
        // gives 121.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    /**
     * r is in pixels; the caller passes dp(10).
     */
    private GradientDrawable roundRect(int solid, float r) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(solid);
        gd.setCornerRadius(r);
        return gd;
    }

    /**
     * The size goes to setTextSize(float), which treats it as sp, so labels follow the user's font
     * scale.
     */
    private TextView makeLabel(String text, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /** 把 webView / loadingOverlay / errorOverlay 挂到 root 并设为内容视图。 */
    private void buildRoot() {
        // Children are added as webView, then loading overlay, then error overlay, so at start the
        // loading overlay covers the page while the error overlay is hidden.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildLoadingOverlay();
        buildErrorOverlay();
        setContentView(root);
    }

    /** 内联「正在加载」遮罩：logo + 小号进度圈 + 文案。 */
    private void buildLoadingOverlay() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Color.WHITE);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // FIT_CENTER keeps the logo's aspect ratio inside the 132×44 dp box.
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(132), dp(44));
        col.addView(mark, markLp);

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        pb.setIndeterminate(true);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        pbLp.topMargin = dp(18);
        try {
            // If tinting fails, the spinner keeps its default colour and the layout is unaffected.
            pb.getIndeterminateDrawable().setColorFilter(C_TEXT3, PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) {}
        col.addView(pb, pbLp);

        TextView lbl = makeLabel("\u6b63\u5728\u52a0\u8f7d\u2026", 13f, C_TEXT3, false);
        LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lbLp.topMargin = dp(12);
        col.addView(lbl, lbLp);

        loadingOverlay = col;
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 错误遮罩：标题 + 原因说明 + 重试按钮；按重试重新加载。
     * 启动时即 View.GONE，仅 showErrorOverlay 才显示。
     */
    private void buildErrorOverlay() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Color.WHITE);
        col.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView title = makeLabel("\u9875\u9762\u52a0\u8f7d\u5931\u8d25", 18f, C_TEXT, true);
        col.addView(title);

        // Full width, so long error descriptions wrap centred instead of widening the column.
        errorDetail = makeLabel("", 13f, C_TEXT2, false);
        LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailLp.topMargin = dp(10);
        col.addView(errorDetail, detailLp);

        TextView retry = makeLabel("\u91cd\u8bd5", 16f, Color.WHITE, true);
        retry.setBackground(roundRect(C_BRAND, dp(10)));
        retry.setClickable(true);
        retry.setOnClickListener(new View.OnClickListener() {
            // Retry reloads START_URL, not the page the user was on, and restarts the timer
            // through startLoad.
            @Override public void onClick(View v) { startLoad(); }
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(dp(132), dp(44));
        btnLp.topMargin = dp(24);
        btnLp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(retry, btnLp);

        errorOverlay = col;
        // Hidden until showErrorOverlay makes it visible.
        errorOverlay.setVisibility(View.GONE);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /* ============================= 加载流程 ============================= */

    /** 启动 / 重试链路。重置状态 → 切遮罩 → 装超时定时 → loadUrl。 */
    private void startLoad() {
        // Resetting the flags lets timeoutTask and pollFirstPaint act again after an earlier
        // success or error.
        loadStarted = true;
        hasContentReady = false;
        hasShownError = false;
        errorOverlay.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.VISIBLE);
        // showErrorOverlay may have brought the error overlay forward, so the loading overlay is
        // raised again on retry.
        loadingOverlay.bringToFront();
        // The timer is armed before loadUrl, so the 12 s limit includes connection time.
        armTimeout();
        webView.loadUrl(START_URL);
    }

    /** 重新挂上首屏超时任务。 */
    private void armTimeout() {
        // Removing first keeps at most one timeout pending, even if retry is pressed twice.
        uiHandler.removeCallbacks(timeoutTask);
        uiHandler.postDelayed(timeoutTask, FIRST_PAINT_TIMEOUT_MS);
    }

    /** 递归轮询 #app 是否已有子节点，onPageFinished 之后调用，最多 80 次。 */
    private void pollFirstPaint(final int attempt) {
        // Each attempt waits READY_POLL_MS and then asks the page whether #app has child nodes.
        // Attempts 0 to 80 make up to 81 checks, about 20 s, which is longer than the 12 s
        // timeout. Polling is not stopped by the error overlay, so content that appears late still
        // reaches onContentReady.
        if (!loadStarted || hasContentReady) return;
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // Checked again after the delay because another poll chain may have finished
                // first.
                if (!loadStarted || hasContentReady) return;
                try {
                    webView.evaluateJavascript(
                            "(function(){var e=document.getElementById('app');return e&&e.childNodes.length>0?'1':'0'})()",
                            new ValueCallback<String>() {
                                @Override public void onReceiveValue(String v) {
                                    // evaluateJavascript returns JSON text, so the string '1'
                                    // arrives with its quotes; "\"0\"" or "null" means keep
                                    // polling.
                                    boolean ready = "\"1\"".equals(v) || "1".equals(v);
                                    if (ready) onContentReady();
                                    else if (attempt < 80) pollFirstPaint(attempt + 1);
                                }
                            });
                } catch (Throwable ignored) {}
            }
        }, READY_POLL_MS);
    }

    /** 首屏完成：取消超时并隐藏遮罩，仅第一次生效。 */
    private void onContentReady() {
        // Extra poll chains from repeated onPageFinished calls reach this, but only the first one
        // acts.
        if (hasContentReady) return;
        hasContentReady = true;
        uiHandler.removeCallbacks(timeoutTask);
        // Content that fills in after a timeout or error message clears that error overlay as
        // well.
        if (hasShownError) {
            hasShownError = false;
            errorOverlay.setVisibility(View.GONE);
        }
        loadingOverlay.setVisibility(View.GONE);
    }

    /** 隐藏 loading，显示带原因的错误遮罩（含重试按钮）。 */
    private void showErrorOverlay(String detail) {
        // hasShownError stops timeoutTask from overwriting this message; the poll is left running
        // so a late render can still recover.
        hasShownError = true;
        uiHandler.removeCallbacks(timeoutTask);
        errorDetail.setText(detail == null ? "" : detail);
        loadingOverlay.setVisibility(View.GONE);
        errorOverlay.setVisibility(View.VISIBLE);
        errorOverlay.bringToFront();
    }

    /* ============================= 权限 ============================= */

    private static final int REQ_MIC = 1001;

    private boolean hasMicPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMic() {
        if (!hasMicPermission()) {
            // REQ_MIC lets onRequestPermissionsResult pick out this request's answer.
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_MIC) {
            // An empty result array, as for a cancelled dialog, counts as denied and shows the
            // long toast.
            boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            if (!ok) {
                Toast.makeText(this, "\u672a\u6388\u4e88\u9ea6\u514b\u98ce\u6743\u9650\uff0c\u53e3\u8bed\u4f5c\u7b54\u65e0\u6cd5\u5f55\u97f3", Toast.LENGTH_LONG).show();
            }
        }
    }

    /* ============================= 生命周期 ============================= */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the default handling applies only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Pending timeouts and polls are dropped before the WebView is destroyed; the 600 ms
        // WeChat resend sits on the WebView's own queue and is stopped by postJs's null check
        // instead.
        uiHandler.removeCallbacksAndMessages(null);
        if (wxBridge != null) {
            // Only clears the static bridge if it still points to this activity's instance.
            WxAuth.clearBridge(wxBridge);
            wxBridge = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** window.TyShell.openExternal(url) / wxLogin() / pay(payStr) */
    private class ShellBridge {
        /**
         * Each method returns a status at once: "empty" for missing input, "denied" when the page
         * is not trusted, and "ok" once the work has been queued. A launch that later fails only
         * shows a toast.
         */
        @JavascriptInterface
        public String openExternal(final String url) {
            if (url == null || url.isEmpty()) return "empty";
            if (!isTrustedPage()) return "denied";
            runOnUiThread(new Runnable() {
                @Override public void run() { openExternalUrl(url); }
            });
            return "ok";
        }

        @JavascriptInterface
        public String wxLogin() {
            try {
                // The checks map each failure to its own string: "fail" for no SDK client or any
                // exception, "denied", "not_installed", "unsupported" when the app reports an API
                // level below the required value, and "send_failed" when sendReq returns false.
                // The login outcome arrives later through WxAuth.deliver.
                if (wxApi == null) return "fail";
                if (!isTrustedPage()) return "denied";
                if (!wxApi.isWXAppInstalled()) return "not_installed";
                if (wxApi.getWXAppSupportAPI() < 570425345) {
                    return "unsupported";
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = WxAuth.SCOPE;
                // This state is returned with the result but deliverWxResult does not forward it
                // to the page.
                req.state = "shell_login";
                return wxApi.sendReq(req) ? "ok" : "send_failed";
            } catch (Throwable t) {
                return "fail";
            }
        }

        @JavascriptInterface
        public String pay(String orderStr) {
            // A null or blank order returns "empty"; otherwise the trimmed string is what goes to
            // payV2.
            if (orderStr == null || orderStr.trim().isEmpty()) return "empty";
            final String order = orderStr.trim();
            // 安全闸：仅可信域页面才允许发起支付。
            if (!isTrustedPage()) return "denied";
            // Each call starts its own thread, so the bridge thread returns "ok" immediately.
            Thread t = new Thread(new Runnable() {
                @Override public void run() { doAlipay(order); }
            }, "shell-alipay");
            // Daemon, so this thread does not keep the process alive on its own.
            t.setDaemon(true);
            t.start();
            return "ok";
        }
    }
}
