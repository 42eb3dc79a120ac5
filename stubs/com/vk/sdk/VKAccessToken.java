package com.vk.sdk;

/**
 * Stand-in for the VK SDK's access token (VK sign-in is not rebuilt here): what the last login
 * answered with.
 */
public class VKAccessToken {

    /**
     * Held in memory only; the real SDK also saves the token across restarts.
     */
    private static VKAccessToken currentToken;

    public String accessToken;
    public String userId;
    public String email;

    public static VKAccessToken currentToken() {
        return currentToken;
    }

    static void setCurrentToken(VKAccessToken token) {
        currentToken = token;
    }
}
