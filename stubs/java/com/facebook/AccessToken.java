package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken. No Facebook account is signed in
 * on this device, so there is no current token.
 */
public class AccessToken {
    private static AccessToken current = null;
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getToken() {
        return token;
    }
}
