package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Stand-in for the WeChat SDK's SendAuth (the WeChat app is not rebuilt here): the sign-in
 * request (scope, state) and WeChat's answer (the auth code and the state sent).
 */
public final class SendAuth {

    private SendAuth() {
    }

    /**
     * Unlike the SDK's SendAuth.Req, this stub has no checkArgs, so a request with an empty scope
     * is not turned away before it is sent.
     */
    public static class Req extends BaseReq {

        public String scope;
        public String state;

        @Override
        public int getType() {
            return IWXAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_sendauth_scope", scope);
            bundle.putString("wx_sendauth_state", state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scope = bundle.getString("wx_sendauth_scope");
            state = bundle.getString("wx_sendauth_state");
        }
    }

    public static class Resp extends BaseResp {

        public String code;
        public String state;
        public String url;
        public String lang;
        public String country;

        @Override
        public int getType() {
            return IWXAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_sendauth_code", code);
            bundle.putString("wx_sendauth_state", state);
            bundle.putString("wx_sendauth_url", url);
            bundle.putString("wx_sendauth_lang", lang);
            bundle.putString("wx_sendauth_country", country);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("wx_sendauth_code");
            state = bundle.getString("wx_sendauth_state");
            url = bundle.getString("wx_sendauth_url");
            lang = bundle.getString("wx_sendauth_lang");
            country = bundle.getString("wx_sendauth_country");
        }
    }
}
