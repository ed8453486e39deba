/* Stand-in for WeChat's open SDK (a sign-in service): the base of a request to the WeChat app. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {}
