// Stand-in for the Facebook SDK (a sign-in service, not served here): a profile picture view. It
// shows nothing; the constructors let a layout inflate it.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

    public ProfilePictureView(Context context) {
        super(context);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
