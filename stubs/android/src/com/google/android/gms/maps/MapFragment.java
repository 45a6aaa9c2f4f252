// Stand-in for Google Play services maps (not served here): the framework-fragment map, named as a
// type only.
package com.google.android.gms.maps;

public class MapFragment {
}
