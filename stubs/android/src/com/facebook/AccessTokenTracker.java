// Stand-in for the Facebook SDK (a sign-in service, not served here): watches the access token.
// No token ever changes here, so the callback is never called.
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
