package com.lorlabex.sdk.Payment;

/**
 * The outcome of an IabHelper operation: a response number (0 = success; the billing service's
 * codes are positive, IabHelper's own are negative) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 is success. Service codes such as user canceled (1) or item already owned (7) are
     * failures, like the negative codes.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
