// Stand-in for Google Play services maps (not served here): a marker image, which nothing draws here.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
