package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Stand-in for the WeChat SDK's PayReq (the WeChat app is not rebuilt here): a payment request
 * with the fields of the merchant's prepaid order.
 */
public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;

    /**
     * The SDK's PayReq also has checkArgs, which refuses a request whose order fields are empty;
     * this stub has none and sends whatever it holds.
     */
    @Override
    public int getType() {
        return IWXAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("wx_payreq_appid", appId);
        bundle.putString("wx_payreq_partnerid", partnerId);
        bundle.putString("wx_payreq_prepayid", prepayId);
        bundle.putString("wx_payreq_noncestr", nonceStr);
        bundle.putString("wx_payreq_timestamp", timeStamp);
        bundle.putString("wx_payreq_packagevalue", packageValue);
        bundle.putString("wx_payreq_sign", sign);
        bundle.putString("wx_payreq_extdata", extData);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        appId = bundle.getString("wx_payreq_appid");
        partnerId = bundle.getString("wx_payreq_partnerid");
        prepayId = bundle.getString("wx_payreq_prepayid");
        nonceStr = bundle.getString("wx_payreq_noncestr");
        timeStamp = bundle.getString("wx_payreq_timestamp");
        packageValue = bundle.getString("wx_payreq_packagevalue");
        sign = bundle.getString("wx_payreq_sign");
        extData = bundle.getString("wx_payreq_extdata");
    }
}
