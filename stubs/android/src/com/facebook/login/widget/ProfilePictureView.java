// Stand-in for the Facebook SDK (a sign-in service, not served here): a profile picture view. The
// app only declares a field of this type; nothing makes one here.
package com.facebook.login.widget;

public class ProfilePictureView {
}
