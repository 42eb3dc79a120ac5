/*
 * Checks WeChat sign-in and payment. setUp writes the app's Volley queue, the private static
 * requestQueue in NetworkUtils, through reflection, and replaces its network with one that records
 * each URL and answers the token and user-info requests locally. WeChat's answers are delivered by
 * starting WXEntryActivity with a response bundle. Sign-in needs WeChat installed, exchanges the
 * code for a token, then fetches the user. pay needs an installed version code above 0x22000000,
 * and the pay answer sends no sign-in callback.
 */
package com.lorlabex.sdk.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.lorlabex.rob.GameHarness;
import com.lorlabex.rob.wxapi.WXEntryActivity;
import com.lorlabex.sdk.UnityBridge;
import com.lorlabex.sdk.Utils.NetworkUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    /**
     * The toast shown when WeChat is not installed.
     */
    private static final String NO_WECHAT = "请安装微信客户端";

    /**
     * Synchronized and volatile because Volley's network thread writes and reads these while the
     * test thread reads and sets them.
     */
    private final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean serverFails = false;
    private RequestQueue queue;
    private Activity activity;

    /** Stands in for api.weixin.qq.com through the app's Volley queue; nothing leaves this machine. */
    @Before
    public void setUp() throws Exception {
        GameHarness.reset();
        queue = new RequestQueue(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                urls.add(request.getUrl());
                if (serverFails) {
                    throw new ServerError();
                }
                // The code-for-token request gets a token and openid; any other request is
                // answered as the user-info call.
                String body = request.getUrl().contains("/sns/oauth2/access_token?")
                        ? "{\"access_token\":\"wx-token\",\"openid\":\"open-1\"}"
                        : "{\"openid\":\"open-1\",\"nickname\":\"小明\"}";
                return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        // Installed before the launch and initNativeSDK so that the SDK uses this queue from the
        // start; start() runs its dispatcher threads.
        setQueue(queue);
        queue.start();
        activity = GameHarness.launch().get();
        UnityBridge.initNativeSDK("{\"wechatAppId\":\"wx-app\",\"wechatAppSecret\":\"wx-secret\"}");
    }

    @After
    public void tearDown() throws Exception {
        // Stops this test's threads and clears the static field, so a later test doesn't inherit a
        // stopped queue.
        queue.stop();
        setQueue(null);
    }

    private static void setQueue(RequestQueue queue) throws Exception {
        Field field = NetworkUtils.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        // The field is static, so set takes null as its target.
        field.set(null, queue);
    }

    private void installWechat(int versionCode) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = IWXAPI.WECHAT_PACKAGE;
        wechat.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer to the sign-in request, delivered by starting WXEntryActivity. */
    private JSONObject answer(int errCode, String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The state must match the helper's request state for the response to be accepted as its
        // sign-in answer.
        resp.state = KGWechatHelper.Wechat_Request_State;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // Counts before delivery so that the wait is for a new callback, since earlier answers in
        // the same test leave theirs in the list.
        int before = GameHarness.sent("socialAuthCallback").size();
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup();
        GameHarness.await(() -> GameHarness.sent("socialAuthCallback").size() > before);
        List<String> sent = GameHarness.sent("socialAuthCallback");
        return new JSONObject(sent.get(sent.size() - 1));
    }

    @Test
    public void wechatSignInGetsTokenAndUser() throws Exception {
        UnityBridge.socialAuth("wechat");
        assertEquals(NO_WECHAT, ShadowToast.getTextOfLatestToast());
        // With no WeChat installed, only the toast appears and no request is sent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installWechat(1);
        UnityBridge.socialAuth("wechat");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IWXAPI.WECHAT_PACKAGE, sent.getPackage());
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sent.getExtras());
        // Sign-in asks for the user-info scope, with the helper's state to match the answer later.
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals(KGWechatHelper.Wechat_Request_State, req.state);

        JSONObject auth = answer(BaseResp.ErrCode.ERR_OK, "auth-code");
        assertEquals(0, auth.getInt("errorCode"));
        assertEquals("open-1", auth.getString("socialId"));
        assertEquals("小明", auth.getString("socialName"));
        assertEquals("wx-token", auth.getString("socialToken"));
        // Exactly two requests, in order: exchange the code for a token, then fetch the user with
        // its openid and token.
        assertEquals(2, urls.size());
        assertTrue(urls.get(0).contains("appid=wx-app&secret=wx-secret&code=auth-code"));
        assertTrue(urls.get(1).contains("openid=open-1&access_token=wx-token"));

        // A cancel maps to 45003, a denied auth to 45001, and a failing server on a valid code to
        // 45002.
        assertEquals(45003, answer(BaseResp.ErrCode.ERR_USER_CANCEL, null).getInt("errorCode"));
        assertEquals(45001, answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null).getInt("errorCode"));
        serverFails = true;
        assertEquals(45002, answer(BaseResp.ErrCode.ERR_OK, "auth-code").getInt("errorCode"));
    }

    @Test
    public void payNeedsNewEnoughWechat() {
        // Each receipt field maps to one PayReq field, checked below.
        String receipt = "{\"appid\":\"wx-app\",\"partnerid\":\"p1\",\"prepayid\":\"pre-9\",\"noncestr\":\"n0\","
                + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1g\"}";
        KGWechatHelper.getInstance().pay(receipt, "user-data");
        assertEquals(NO_WECHAT, ShadowToast.getTextOfLatestToast());
        installWechat(0x22000000);
        KGWechatHelper.getInstance().pay(receipt, "user-data");
        // Version 0x22000000 starts nothing while 0x22000001 does, so pay needs a version strictly
        // above 0x22000000.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installWechat(0x22000001);
        KGWechatHelper.getInstance().pay(receipt, "user-data");
        PayReq req = new PayReq();
        req.fromBundle(shadowOf(activity).getNextStartedActivity().getExtras());
        assertEquals("wx-app", req.appId);
        assertEquals("p1", req.partnerId);
        assertEquals("pre-9", req.prepayId);
        assertEquals("n0", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("s1g", req.sign);
        // The second argument to pay becomes the request's extData.
        assertEquals("user-data", req.extData);

        PayResp resp = new PayResp();
        resp.prepayId = "pre-9";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        int before = GameHarness.sent("socialAuthCallback").size();
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get();
        // WXEntryActivity finishes after handling a pay answer and sends no socialAuthCallback for
        // it.
        assertTrue(entry.isFinishing());
        assertEquals(before, GameHarness.sent("socialAuthCallback").size());
    }
}
