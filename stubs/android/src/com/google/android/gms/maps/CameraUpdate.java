// Stand-in for Google Play services maps (not served here): a camera move, which moves nothing here.
package com.google.android.gms.maps;

public class CameraUpdate {

    CameraUpdate() {
    }
}
