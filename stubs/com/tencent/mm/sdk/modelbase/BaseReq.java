package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Stand-in for the WeChat SDK's BaseReq (the WeChat app is not rebuilt here): a request to
 * WeChat, written to and read from the extras of the intent that carries it.
 */
public abstract class BaseReq {

    private static final String EXTRA_TRANSACTION = "wx_transaction";

    public String transaction;

    /** The command, one of IWXAPI's COMMAND_* numbers. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(IWXAPI.EXTRA_COMMAND_TYPE, getType());
        bundle.putString(EXTRA_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(EXTRA_TRANSACTION);
    }
}
