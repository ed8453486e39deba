/*
 * Robolectric tests that start the app through its manifest launcher intent and check the web
 * shell it shows: the start URL, the loading and error overlays and their timings, main-frame load
 * errors, the TyShell JavaScript bridge for payment, external links and WeChat login, the
 * microphone permission and the back key. The helpers read the activity's private fields by name
 * and call bridge methods by reflection, so renaming any of them breaks these tests rather than
 * the build. Time passes only when a test idles the main looper, so each delay the activity posts
 * runs only when a test advances the clock.
 */
package com.selrevel.ielts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevel.ielts.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the app is expected to load first. Sub-resource URLs, same-host links and the
     * granted permission origin are all built from it.
     */
    static final String START = "https://app.example/";
    final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app as Android does: the manifest's launcher intent. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the class from the launcher intent makes the test start whatever activity the
        // manifest declares, rather than naming it here.
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Activity a, String name) throws Exception {
        // getDeclaredField looks only at the activity's own class, not its superclasses, and
        // throws NoSuchFieldException when the name is missing.
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The caller's target type decides T, so a wrong type fails with ClassCastException at the
        // call site, not here.
        return (T) f.get(a);
    }

    static ShadowWebView web(Activity a) throws Exception {
        return shadowOf((WebView) field(a, "webView"));
    }

    static String tyShell(Activity a, String method, String... args) throws Exception {
        Object bridge = web(a).getJavascriptInterface("TyShell");
        // Every parameter is taken as a String and the arity comes from the argument count. For
        // example, tyShell(a, "wxLogin") looks up a no-argument wxLogin().
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        return (String) m.invoke(bridge, (Object[]) args);
    }

    static int visibility(Activity a, String overlay) throws Exception {
        return ((View) field(a, overlay)).getVisibility();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with the mainFrame
        // Boolean. Only getUrl and boolean methods such as isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** Runs the main looper until the page is handed a script that starts with the prefix. */
    static String awaitJs(Activity a, String prefix) throws Exception {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds. The sleep gives work
        // off the main thread time to post its script to the looper.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String js = web(a).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " reached the page");
    }

    void installWechat(int supportedApi) {
        PackageInfo wechat = new PackageInfo();
        // getWXAppSupportAPI reports this package's versionCode, so the supportedApi value decides
        // whether login counts as supported.
        wechat.packageName = WXAPIFactory.WX_PACKAGE;
        wechat.versionCode = supportedApi;
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void startLoadsTheStartUrlUnderTheLoadingOverlay() throws Exception {
        Activity a = launch();
        assertEquals(START, web(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(a, "loadingOverlay"));
        assertNotNull(((ImageView) ((ViewGroup) field(a, "loadingOverlay")).getChildAt(0)).getDrawable());
        assertEquals(View.GONE, visibility(a, "errorOverlay"));
        // RECORD_AUDIO is not granted here, so launching must ask for it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(web(a).getJavascriptInterface("TyShell"));
    }

    @Test
    public void firstPaintHidesTheLoadingOverlayOnceAppHasContent() throws Exception {
        Activity a = launch();
        web(a).getWebViewClient().onPageFinished(field(a, "webView"), START);
        // The content check first runs 250 ms after onPageFinished.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(web(a).getLastEvaluatedJavascript().contains("getElementById('app')"));
        // evaluateJavascript hands back the result JSON-encoded, so the string "0" arrives with
        // its quotes. A "0" answer keeps the overlay up.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(View.VISIBLE, visibility(a, "loadingOverlay"));
        // Another 250 ms brings the next check, and its "1" hides the overlay.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertEquals(View.GONE, visibility(a, "loadingOverlay"));
        // Once content has shown, the 12-second timeout must not raise the error overlay.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(a, "errorOverlay"));
    }

    @Test
    public void timeoutShowsTheErrorOverlayAndRetryLoadsAgain() throws Exception {
        Activity a = launch();
        // With no content after 12 seconds, the error overlay replaces the loading one. The detail
        // text must mention the 12.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(a, "errorOverlay"));
        assertEquals(View.GONE, visibility(a, "loadingOverlay"));
        assertTrue(((TextView) field(a, "errorDetail")).getText().toString().contains("12"));

        WebView webView = field(a, "webView");
        // Loading another URL first proves that the retry really loads START again.
        webView.loadUrl("about:blank");
        ViewGroup error = field(a, "errorOverlay");
        // The retry control is taken to be the last child of the error overlay, so the test
        // depends on that layout order.
        error.getChildAt(error.getChildCount() - 1).performClick();
        assertEquals(START, web(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(a, "loadingOverlay"));
        assertEquals(View.GONE, visibility(a, "errorOverlay"));
        // A retry re-arms the 12-second timeout.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(a, "errorOverlay"));
    }

    @Test
    public void mainFrameLoadErrorShowsItsReasonAndSubFrameErrorsAreIgnored() throws Exception {
        Activity a = launch();
        WebView webView = field(a, "webView");
        WebResourceError err = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-frame request such as a script must leave the page alone.
        web(a).getWebViewClient().onReceivedError(webView, request(START + "x.js", false), err);
        assertEquals(View.GONE, visibility(a, "errorOverlay"));
        web(a).getWebViewClient().onReceivedError(webView, request(START, true), err);
        assertEquals(View.VISIBLE, visibility(a, "errorOverlay"));
        // The detail is the description, a newline, then "(ERR " with the code, here -2.
        assertEquals("net::ERR_NAME_NOT_RESOLVED\n(ERR -2)", ((TextView) field(a, "errorDetail")).getText().toString());
    }

    @Test
    public void payRunsAlipayAndHandsItsAnswerToThePage() throws Exception {
        Activity a = launch();
        // A blank order answers "empty" at once and starts no payment.
        assertEquals("empty", tyShell(a, "pay", "  "));
        // "ok" only means the payment was started. Its result reaches the page later as a
        // window.__tyAlipayResult script.
        assertEquals("ok", tyShell(a, "pay", "app_id=1&biz_content=x"));
        String js = awaitJs(a, "window.__tyAlipayResult");
        // payV2 answers resultStatus 4000 with a memo, and both must appear in the script the page
        // receives.
        assertTrue(js, js.contains("\"resultStatus\":\"4000\""));
        assertTrue(js, js.contains("\"memo\":"));
    }

    @Test
    public void bridgeCallsAreDeniedOffTheTrustedHttpsHost() throws Exception {
        Activity a = launch();
        WebView webView = field(a, "webView");
        // Both the http scheme on the same host and an https page on another host must refuse
        // every bridge call.
        webView.loadUrl("http://app.example/");
        assertEquals("denied", tyShell(a, "pay", "order"));
        webView.loadUrl("https://other.example/");
        assertEquals("denied", tyShell(a, "pay", "order"));
        assertEquals("denied", tyShell(a, "openExternal", "alipays://x"));
        // WeChat is installed with a supported version, so the "denied" comes from the host check,
        // not the install check.
        installWechat(0x22000001);
        assertEquals("denied", tyShell(a, "wxLogin"));
    }

    @Test
    public void openExternalStartsAnotherApp() throws Exception {
        Activity a = launch();
        // An empty target answers "empty" and starts nothing.
        assertEquals("empty", tyShell(a, "openExternal", ""));
        assertEquals("ok", tyShell(a, "openExternal", "https://example.org/x"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());

        assertEquals("ok", tyShell(a, "openExternal", "weixin://dl/business"));
        // weixin links go to this explicit WeChat component, not to a plain ACTION_VIEW intent.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXCustomSchemeEntryActivity"),
                shadowOf(a).getNextStartedActivity().getComponent());

        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves. The alipays link must still answer "ok", and a toast is shown instead.
        shadowOf(app).checkActivities(true);
        assertEquals("ok", tyShell(a, "openExternal", "alipays://platformapi/startapp"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonHttpPageLinksGoToAnotherApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity a = launch();
        WebView webView = field(a, "webView");
        // A non-http link is taken over (true) and started as a view intent.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(webView, request("alipays://pay", true)));
        assertEquals("alipays://pay", shadowOf(a).getNextStartedActivity().getDataString());
        // A same-host https link stays in the WebView and starts nothing.
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(webView, request(START + "next", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void microphoneRequestsFollowThePermission() throws Exception {
        // With the permission already granted, launching must not ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity a = launch();
        assertNull(shadowOf(a).getLastRequestedPermission());
        String[] granted = new String[1];
        boolean[] denied = new boolean[1];
        PermissionRequest audio = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(START); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { denied[0] = true; }
        };
        web(a).getWebChromeClient().onPermissionRequest(audio);
        // A request from the START origin is granted with the audio resource.
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
        // The captures are reset between cases so that each assertion sees only the latest call.
        granted[0] = null;
        web(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://other.example/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { denied[0] = true; }
        });
        // A request from another origin is denied even though the permission is held.
        assertNull(granted[0]);
        assertTrue(denied[0]);
        denied[0] = false;

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is revoked, the page's request is denied and the runtime permission
        // is asked for again.
        web(a).getWebChromeClient().onPermissionRequest(audio);
        assertTrue(denied[0]);
        assertNotNull(shadowOf(a).getLastRequestedPermission());

        // 1001 is the request code the activity is expected to use. A denied answer must show a
        // toast.
        a.onRequestPermissionsResult(1001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackInTheWebViewHistory() throws Exception {
        Activity a = launch();
        web(a).pushEntryToHistory(START);
        web(a).pushEntryToHistory(START + "next");
        // With two history entries, the back key is consumed and goes back once instead of closing
        // the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(a).getGoBackInvocations());
    }

    @Test
    public void wxLoginAnswerReachesThePageTwice() throws Exception {
        installWechat(0x22000001);
        Activity a = launch();
        assertEquals("ok", tyShell(a, "wxLogin"));
        Intent toWechat = shadowOf(a).getNextStartedActivity();
        assertEquals(WXAPIFactory.WX_PACKAGE, toWechat.getPackage());
        // sendReq copies the login request's scope and state into these extras of the intent to
        // WeChat.
        assertEquals("snsapi_userinfo", toWechat.getStringExtra(WXAPIFactory.EXTRA_SCOPE));
        assertEquals("shell_login", toWechat.getStringExtra(WXAPIFactory.EXTRA_STATE));

        ComponentName entry = new ComponentName(app, app.getPackageName() + ".wxapi.WXEntryActivity");
        // WeChat can only start the entry activity if it is exported.
        assertTrue(app.getPackageManager().getActivityInfo(entry, 0).exported);
        // The answer carries error code 0, a code and the matching state, and the entry activity
        // finishes after delivering it.
        Activity answer = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(entry)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0).putExtra(WXAPIFactory.EXTRA_CODE, "c0de")
                .putExtra(WXAPIFactory.EXTRA_STATE, "shell_login")).setup().get();
        assertTrue(answer.isFinishing());
        // The page gets the error code and the quoted code, but not the state.
        String expected = "window.__tyWxCallback&&window.__tyWxCallback({errCode:0,code:\"c0de\"})";
        assertEquals(expected, web(a).getLastEvaluatedJavascript());
        ((WebView) field(a, "webView")).evaluateJavascript("void 0", null);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(expected, web(a).getLastEvaluatedJavascript());

        // An error answer without a code extra reads as null, so the page sees code:null.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(entry)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, -4)).setup();
        assertEquals("window.__tyWxCallback&&window.__tyWxCallback({errCode:-4,code:null})",
                web(a).getLastEvaluatedJavascript());
    }

    @Test
    public void wxLoginNeedsARecentWechat() throws Exception {
        Activity a = launch();
        // With no WeChat package installed, login answers "not_installed".
        assertEquals("not_installed", tyShell(a, "wxLogin"));
        installWechat(0x22000000);
        // Version code 0x22000000 counts as unsupported, while 0x22000001 passes in the other
        // tests.
        assertEquals("unsupported", tyShell(a, "wxLogin"));
    }
}
