package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK's VKCallback (VK sign-in is not rebuilt here): told the result of a
 * login.
 */
public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
