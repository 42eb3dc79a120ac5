/*
 * Runs WeChat sign-in and payment through the WeChat SDK on one shared helper object.
 * wechatHelperInit must succeed first. It registers the helper for activity callbacks, reads the
 * app id and secret from the KGSDK config and creates the IWXAPI. Until that happens, wechatLogin
 * reports error 45001. A login sends an auth request, and the auth reply is handed to
 * onWechatAuthFinish. Its code is then traded for an access token and openid over HTTPS with
 * Volley, and a second request fetches the profile. Login results reach the static
 * socialAuthHandler as a JSON string with errorCode and either errorMessage or socialId,
 * socialName and socialToken.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Utils.KGStringRequest;
import com.lorlabex.sdk.Utils.NetworkUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Per-login state (code, token, openid) lives on the instance returned by getInstance. The app
 * credentials and the result handler are static, so every login shares them.
 */
public class KGWechatHelper implements IActivityCallback {
    private static final String LOG_TAG = KGWechatHelper.class.getSimpleName();

    private static KGWechatHelper instance;
    /**
     * Sent as the state of each auth request, and onWechatAuthFinish accepts only a reply whose
     * state equals it. Because it is public and non-final, changing it while a login is in flight
     * makes that login report 45001.
     */
    public static String Wechat_Request_State = "kg_wechat_sdk";

    private static String s_wechatAppID = null;
    private static String s_wechatAppSecret = null;
    /**
     * Set by wechatLogin and read by every later callback step. A newer login overwrites it, so
     * results of an earlier, still-running login go to the newer handler.
     */
    private static KGSDK.SocialAuthHandler socialAuthHandler = null;

    /**
     * Stays null until wechatHelperInit succeeds. pay and IsPaymentSupported use it without
     * checking, so they need a successful init first.
     */
    public IWXAPI wxAPI = null;
    private String authCode = null;
    private String authToken = null;
    private String authOpenId = null;

    private boolean isWechatHelperInit = false;

    public static KGWechatHelper getInstance() {
        if(instance == null) {
            instance = new KGWechatHelper();
        }

        return instance;
    }

    /**
     * The flag is set only after the API is created and registered. A call that finds the id or
     * secret missing returns early, and a later call tries again, registering the activity
     * callback again too. The Activity argument is not used: the API is built from KGSDK's
     * context.
     */
    public void wechatHelperInit(Activity context) {
        if(isWechatHelperInit == false) {
            KGSDK.getInstance().setActivityCallback(this);

            // Without a config, both credentials keep their earlier values, which are null on the
            // first call, so init stops at the check below.
            if(KGSDK.getInstance().getConfig() != null) {
                s_wechatAppID = KGSDK.getInstance().getConfig().getWechatAppId();
                s_wechatAppSecret = KGSDK.getInstance().getConfig().getWechatAppSecret();
            }

            KGLogger.i(LOG_TAG, "[KGWechatHelper] wechatAppID = " + s_wechatAppID);

            if(s_wechatAppID == null || s_wechatAppSecret == null) {
                Log.e(LOG_TAG, "[KGWechatHelper] wechatHelperInit: WechatSDK not been init !");
                return;
            }

            // The app id is registered right after creation, before any sendReq from login or pay.
            wxAPI = WXAPIFactory.createWXAPI(KGSDK.getInstance().getContext(), s_wechatAppID);
            wxAPI.registerApp(s_wechatAppID);

            isWechatHelperInit = true;
        }
    }

    /**
     * If init has not succeeded, the error goes straight to the handler passed in. The static
     * handler has not been replaced yet, so socialAuthCallback would report to an older handler or
     * to none.
     */
    public void wechatLogin(KGSDK.SocialAuthHandler socialAuthHandler) {
        if(isWechatHelperInit == false) {
            Log.e(LOG_TAG, "[KGWechatHelper] wechatLogin: WechatSDK not been init !");
            socialAuthHandler.socialAuthFinish("{\"errorCode\":45001,\"errorMessage\":\"wechat connect error\"}");
            return;
        }

        KGWechatHelper.socialAuthHandler = socialAuthHandler;

        // If the WeChat app is missing, a long toast is shown and 45001 is reported. Otherwise
        // only the request is sent: this method reports nothing on success, and the reply must
        // come back through onWechatAuthFinish.
        boolean isWechatExists = wxAPI.isWXAppInstalled();
        if (!isWechatExists) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            socialAuthCallback(45001, "wechat connect error");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // The userinfo scope is requested because getWechatUserInfo later calls the userinfo
            // endpoint with the token this grants.
            req.scope = "snsapi_userinfo";
            req.state = KGWechatHelper.Wechat_Request_State;

            wxAPI.sendReq(req);
        }
    }

    /**
     * Maps the SDK error code to a result. ERR_OK goes on only when the state equals
     * Wechat_Request_State and a code is present. ERR_USER_CANCEL reports 45003. Denial, a state
     * mismatch and any other code report 45001. On ERR_OK the reply is cast to SendAuth.Resp, so
     * only auth replies may be passed here.
     */
    public void onWechatAuthFinish(BaseResp baseResp) {
        int errCode = baseResp.errCode;

        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                String code = ((SendAuth.Resp) baseResp).code;
                String state = ((SendAuth.Resp) baseResp).state;
                String url = ((SendAuth.Resp) baseResp).url;
                String lang = ((SendAuth.Resp) baseResp).lang;
                String country = ((SendAuth.Resp) baseResp).country;
                KGLogger.i("WXEntryActivity", "WXEntryActivity onResp code = " + code + " state = " + state + " url = " + url + " lang = " + lang + " country = " + country);

                if (KGWechatHelper.Wechat_Request_State.equals(state) && null != code) {
                    onReceivedWechatAuthCode(code);
                } else {
                    socialAuthCallback(45001, "wechat connect error");
                }

                break;
            }

            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                socialAuthCallback(45001, "wechat connect error");
                break;
            }

            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                socialAuthCallback(45003, "wechat user cancel");
                break;
            }

            default:
                socialAuthCallback(45001, "wechat connect error");
                break;
        }
    }

    /**
     * Stores the code and starts the token exchange. A null code is stored, but no request is made
     * and no result is reported.
     */
    public void onReceivedWechatAuthCode(String code) {
        KGLogger.i(LOG_TAG, "setWechatAuthCode code = " + code);

        authCode = code;
        if (code != null) {
            requestWechatTokenWithCode(code);
        }
    }

    // when get wechat OAuth code
    public void requestWechatTokenWithCode(String code)
    {
        // Builds the token URL from the one-time code plus the app id and secret saved by init. A
        // Volley error reports 45002. Any body, including an error reply, goes unparsed to
        // getWechatUserInfo.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + s_wechatAppID + "&secret=" + s_wechatAppSecret + "&code=" + code + "&grant_type=authorization_code";

        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode appid = " + s_wechatAppID);
        KGStringRequest request = new KGStringRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode response received");
                        getWechatUserInfo(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                socialAuthCallback(45002, "wechat get user info error");
            }
        });

        NetworkUtils.add(request);
    }

    /**
     * getString throws when access_token or openid is missing, as in an error reply, and the outer
     * catch turns that into 45002. Both values are kept in fields so the profile step can return
     * the token.
     */
    public void getWechatUserInfo(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            authToken = obj.getString("access_token");
            authOpenId = obj.getString("openid");
            String url = "https://api.weixin.qq.com/sns/userinfo?openid=" + authOpenId + "&access_token=" + authToken;

            KGLogger.i(LOG_TAG, "getWechatUserInfo openid = " + authOpenId);
            KGStringRequest request = new KGStringRequest(Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // 响应按ISO-8859-1解码,需要转成utf-8
                                String responseString = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                                KGLogger.i(LOG_TAG, "getWechatUserInfo response = " + responseString);

                                // openid and nickname are both required, and a missing key throws
                                // and reports 45002. On success the result holds errorCode 0 with
                                // socialId, socialName and socialToken, the token coming from the
                                // field set in the token step.
                                JSONObject responseJobj = new JSONObject(responseString);
                                String openId = responseJobj.getString("openid");
                                String nickname = responseJobj.getString("nickname");

                                JSONObject wechatAuthResultJObj = new JSONObject();
                                wechatAuthResultJObj.put("errorCode", 0);

                                if (openId != null) {
                                    wechatAuthResultJObj.put("socialId", openId);
                                }

                                if (nickname != null) {
                                    wechatAuthResultJObj.put("socialName", nickname);
                                }

                                if (authToken != null) {
                                    wechatAuthResultJObj.put("socialToken", authToken);
                                }

                                socialAuthHandler.socialAuthFinish(wechatAuthResultJObj.toString());
                            } catch (Exception e) {
                                socialAuthCallback(45002, "wechat get user info error");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    socialAuthCallback(45002, "wechat get user info error");
                }
            });

            NetworkUtils.add(request);
        } catch (Exception e) {
            socialAuthCallback(45002, "wechat get user info error");
        }
    }

    /**
     * Builds {errorCode, errorMessage} for the static handler. 45001 means no app, init or auth
     * failure, 45002 a network or parse failure in the token or profile step, and 45003 a user
     * cancel. With no handler set, the result is dropped.
     */
    private void socialAuthCallback(int errorCode, String errorMessage) {
        try {
            JSONObject authResultJObj = new JSONObject();
            authResultJObj.put("errorCode", errorCode);
            authResultJObj.put("errorMessage", errorMessage);

            if (socialAuthHandler != null) {
                socialAuthHandler.socialAuthFinish(authResultJObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // social pay
    public void pay(String receiptDetailJson, String jsonUserData) {
        // IsPaymentSupported already shows its toast or log when it returns false, so pay just
        // returns and reports nothing.
        if (!IsPaymentSupported())
            return;

        try {
            // receiptDetailJson must carry appid, partnerid, prepayid, noncestr, timestamp,
            // package and sign. Any missing key throws, and then only the error is logged and no
            // request is sent.
            JSONObject json = new JSONObject(receiptDetailJson);
            Date date = new Date();
            String timeStamp = ""+date.getTime() / 1000;
            Log.d(LOG_TAG, "TimeStamp:"+timeStamp);

            PayReq req = new PayReq();
            req.appId			= json.getString("appid");
            req.partnerId		= json.getString("partnerid");
            req.prepayId		= json.getString("prepayid");
            req.nonceStr		= json.getString("noncestr");
            req.timeStamp		= json.getString("timestamp");
            req.packageValue	= json.getString("package");
            req.sign			= json.getString("sign");
            // extData passes the caller's JSON along unchanged with the order fields.
            req.extData			= jsonUserData;
            wxAPI.sendReq(req);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Checks in order. First the WeChat app must be installed, otherwise a toast and false. Then
     * the app's supported API level must be at least PAY_SUPPORTED_SDK_INT, otherwise a debug log
     * and false.
     */
    public boolean IsPaymentSupported() {
        boolean isPaySupported = wxAPI.isWXAppInstalled();
        if (!isPaySupported) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            return false;
        }

        int PAY_SUPPORTED_SDK_INT = 0x22000001;

        boolean isPayApiSupported = wxAPI.getWXAppSupportAPI() >= PAY_SUPPORTED_SDK_INT;
        if (!isPayApiSupported) {
            Log.d(LOG_TAG, "api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT returned false");
            return false;
        }

        return true;
    }

    /**
     * The cast requires a pay reply. A null transaction is stored as "invalid".
     */
    public void onWechatPurchaseFinish(BaseResp baseResp) {
        PayResp payResp = (PayResp) baseResp;

        Map<String, String> wechatResult = new HashMap<String, String>();
        wechatResult.put("errCode", "" + payResp.errCode);
        wechatResult.put("errStr", payResp.errStr);
        wechatResult.put("prepayId", payResp.prepayId);
        wechatResult.put("transaction", payResp.transaction== null ? "invalid" : payResp.transaction);
    }

    /**
     * All IActivityCallback hooks are empty, so the registration done in wechatHelperInit does not
     * react to any activity event here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onBackPressed() {}

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onRestart() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}
}
