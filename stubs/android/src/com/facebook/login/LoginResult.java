// Stand-in for the Facebook SDK (a sign-in service, not served here): a successful login, which
// never happens here, so there is no token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    public AccessToken getAccessToken() {
        return null;
    }
}
