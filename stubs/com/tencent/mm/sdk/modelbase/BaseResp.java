package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Stand-in for the WeChat SDK's BaseResp (the WeChat app is not rebuilt here): WeChat's answer,
 * written to and read from the extras of the intent that carries it, with its error code.
 */
public abstract class BaseResp {

    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_ERR_STR = "wx_err_str";
    private static final String EXTRA_TRANSACTION = "wx_transaction";

    public int errCode;
    public String errStr;
    public String transaction;

    /** The command answered, one of IWXAPI's COMMAND_* numbers. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(IWXAPI.EXTRA_COMMAND_TYPE, getType());
        bundle.putInt(EXTRA_ERR_CODE, errCode);
        bundle.putString(EXTRA_ERR_STR, errStr);
        bundle.putString(EXTRA_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE);
        errStr = bundle.getString(EXTRA_ERR_STR);
        transaction = bundle.getString(EXTRA_TRANSACTION);
    }

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }
}
