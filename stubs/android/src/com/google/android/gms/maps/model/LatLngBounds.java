// Stand-in for Google Play services maps (not served here): a rectangle on the map, named as a type
// only (with its Builder).
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public static class Builder {
    }
}
