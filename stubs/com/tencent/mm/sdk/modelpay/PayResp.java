package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Stand-in for the WeChat SDK's PayResp (the WeChat app is not rebuilt here): WeChat's answer to a
 * payment request, with the prepaid order's id and the caller's data.
 */
public class PayResp extends BaseResp {

    public String prepayId;
    public String extData;

    @Override
    public int getType() {
        return IWXAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("wx_payresp_prepayid", prepayId);
        bundle.putString("wx_payresp_extdata", extData);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        prepayId = bundle.getString("wx_payresp_prepayid");
        extData = bundle.getString("wx_payresp_extdata");
    }
}
