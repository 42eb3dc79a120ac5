package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's IWXAPI (the WeChat app is not rebuilt here). A request goes to
 * WeChat as an intent to its package with the request's fields as extras; WeChat answers with an
 * intent that starts the app's WXEntryActivity, carrying the response's fields, which
 * handleIntent reads. The constants name the package, action and extras of that exchange.
 */
public interface IWXAPI {

    String WECHAT_PACKAGE = "com.tencent.mm";
    String ACTION_REQUEST = "com.tencent.mm.sdk.action.REQUEST";
    String EXTRA_APP_ID = "wx_app_id";
    String EXTRA_CALLER_PACKAGE = "wx_caller_package";
    String EXTRA_COMMAND_TYPE = "wx_command_type";

    int COMMAND_SENDAUTH = 1;
    int COMMAND_PAY_BY_WX = 5;

    boolean registerApp(String appId);

    /** True when the package manager knows WeChat's package. */
    boolean isWXAppInstalled();

    /** The API level of the installed WeChat (its versionCode), 0 when it is not installed. */
    int getWXAppSupportAPI();

    /** Hands the request to WeChat; false when WeChat is not installed. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer and gives its response to the handler; false for any other intent. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
