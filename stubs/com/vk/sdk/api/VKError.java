package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's VKError (VK sign-in is not rebuilt here): why a login or a request
 * failed.
 */
public class VKError {

    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;

    public int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
