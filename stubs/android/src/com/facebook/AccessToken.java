// Stand-in for the Facebook SDK (a sign-in service, not served here): an access token. No login
// happens here, so there is never a current token.
package com.facebook;

public class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
