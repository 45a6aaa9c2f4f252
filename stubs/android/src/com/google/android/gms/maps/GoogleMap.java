// Stand-in for Google Play services maps (not served here): a map that draws nothing. It keeps its
// markers, so they can be read back (getMarkers). Nothing is ever clicked or moved by a user here,
// so listeners, camera moves and the my-location layer are not kept.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface OnCameraChangeListener {
    }

    private final List<Marker> markers = new ArrayList<>();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }
}
