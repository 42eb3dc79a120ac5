package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory (the WeChat app is not rebuilt here): makes the
 * IWXAPI that talks to WeChat by intents, as IWXAPI describes.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {

        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return getWechatPackage() != null;
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getWXAppSupportAPI() {
            PackageInfo wechatPackage = getWechatPackage();
            return wechatPackage == null ? 0 : wechatPackage.versionCode;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Unlike the SDK, which first calls the request's checkArgs and gives false when it
            // fails, this stub sends any request as it is.
            if (!isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(ACTION_REQUEST);
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtras(extras);
            intent.putExtra(EXTRA_APP_ID, appId);
            intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getExtras() == null || handler == null) {
                return false;
            }
            BaseResp resp;
            // Only these two kinds of answer are read, and onReq is never called; the SDK also
            // reads other commands and WeChat's requests, and checks the intent's checksum first.
            switch (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
                case COMMAND_SENDAUTH:
                    resp = new SendAuth.Resp();
                    break;
                case COMMAND_PAY_BY_WX:
                    resp = new PayResp();
                    break;
                default:
                    return false;
            }
            resp.fromBundle(intent.getExtras());
            handler.onResp(resp);
            return true;
        }

        private PackageInfo getWechatPackage() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
