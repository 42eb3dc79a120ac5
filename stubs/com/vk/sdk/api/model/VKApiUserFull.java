package com.vk.sdk.api.model;

/**
 * Stand-in for the VK SDK's user model (the VK API server is not rebuilt here): id and name.
 */
public class VKApiUserFull {

    public int id;
    public String first_name;
    public String last_name;
}
