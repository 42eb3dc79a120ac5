package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

/**
 * Stand-in for the VK SDK's VKApi (the VK API server is not rebuilt here): the users methods.
 */
public class VKApi {

    public static VKApiUsers users() {
        return new VKApiUsers();
    }
}
