package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's VKResponse (the VK API server is not rebuilt here): a request's
 * answer as a model object.
 */
public class VKResponse {

    public Object parsedModel;
}
