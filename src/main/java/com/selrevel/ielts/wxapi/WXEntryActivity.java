/*
 * Takes the intent that starts this screen, or a later one, and lets the WeChat API read it into a
 * response; a SendAuth response's error code, code and state are handed on. The screen then
 * finishes, as it also does for any request or any intent the API does not handle.
 */
package com.selrevel.ielts.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrevel.ielts.WxAuth;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信回调入口：把 SendAuth 授权结果交给 {@link WxAuth#deliver}，随即关闭。 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxAuth.APP_ID, false);
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent() returns the latest answer, not the one that
        // first started the screen.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types are dropped, but the screen still finishes.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            WxAuth.deliver(auth.errCode, auth.code, auth.state);
        }
        finish();
    }
}
