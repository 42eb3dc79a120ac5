package com.vk.sdk.api.model;

import java.util.ArrayList;

/**
 * Stand-in for the VK SDK's VKList (the VK API server is not rebuilt here): a list of models.
 */
public class VKList<T> extends ArrayList<T> {
}
