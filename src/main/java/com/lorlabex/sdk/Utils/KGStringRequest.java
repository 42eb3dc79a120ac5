package com.lorlabex.sdk.Utils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A Volley string request that sends the params it was given (null for none) through getParams.
 */
public class KGStringRequest extends StringRequest {

    private final Map<String, String> params;

    public KGStringRequest(int method, String url, Map<String, String> params,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    /**
     * Volley form-encodes this map as the body of POST or PUT requests; null or an empty map sends
     * no body.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
