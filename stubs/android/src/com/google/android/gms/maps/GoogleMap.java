// Stand-in for Google Play services maps (not served here): a map that draws nothing. It keeps its
// markers, the last camera update and whether the my-location layer is on, so they can be read
// back (getMarkers, getCameraUpdate, isMyLocationEnabled). Nothing is ever clicked or moved by a
// user here, so listeners are not kept.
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
    private CameraUpdate cameraUpdate;
    private boolean myLocationEnabled;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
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

    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
