/*
 * Both entry points pass the incoming intent to the helper's wxAPI, which parses it and calls
 * onReq or onResp on this activity. A response is routed by its type and then closes the activity.
 */
package com.lorlabex.rob.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorlabex.sdk.Social.KGWechatHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat SDK callbacks. WeChat launches it by intent, and every result is passed on to
 * KGWechatHelper: payment answers to onWechatPurchaseFinish, the others to onWechatAuthFinish.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String LOG_TAG = WXEntryActivity.class.getSimpleName();
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "WXEntryActivity onCreate");
        // wxAPI is fetched from the helper on every intent, so it must be non-null before WeChat
        // starts this activity.
        KGWechatHelper.getInstance().wxAPI.handleIntent(getIntent(), this);
    }

    protected void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "WXEntryActivity onNewIntent");
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it rather than the one that
        // first started the activity.
        setIntent(intent);
        KGWechatHelper.getInstance().wxAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are only logged and get no reply.
        Log.i(LOG_TAG, "WXEntryActivity onReq BaseReq" + baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(LOG_TAG, "WXEntryActivity onResp BaseReq" + baseResp.toString());
        if (baseResp instanceof PayResp) {
            KGWechatHelper.getInstance().onWechatPurchaseFinish(baseResp);
        } else {
            KGWechatHelper.getInstance().onWechatAuthFinish(baseResp);
        }
        // Closes the activity after the helper has the result, so each response ends this
        // instance.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "WXEntryActivity onActivityResult");
    }
}
