/* Stand-in for WeChat's open SDK (a sign-in service): the base of the WeChat app's answer. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
