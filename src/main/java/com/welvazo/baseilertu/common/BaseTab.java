package com.welvazo.baseilertu.common;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.common.permission.Permissions;
import com.welvazo.baseilertu.entity.User;

/**
 * Base of the fragments MainTab shows in its tabs. It inflates getLayoutId(), puts the tab's
 * title and top-right button into MainTab's title bar while the tab is resumed, and, for tabs
 * whose registerGMS() is true, calls onConnected each time the tab's view is created.
 */
public abstract class BaseTab extends Fragment {

    protected SharedPreferences preferences;
    /**
     * The "my_language" preferences, which hold the chosen language.
     */
    protected SharedPreferences shared;
    protected DataManager dataManager;
    protected Permissions permissions;
    /**
     * Last known location; null until onConnected has found one.
     */
    protected Location location;
    /**
     * The signed-in user, read again each time the view is created.
     */
    protected User me;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getActivity().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        shared = getActivity().getSharedPreferences("my_language", Context.MODE_PRIVATE);
        dataManager = new DataManager(getActivity());
        permissions = new Permissions(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = dataManager.getUser(preferences.getLong("pref_user_id", 0));
        // The fragment's own inflater, so <fragment> tags in the layout go to the child fragment
        // manager.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After onCreateView, so the subclass's views and child fragments exist.
        if (registerGMS()) {
            onConnected(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainTab) {
            MainTab mainTab = (MainTab) getActivity();
            mainTab.setTabTitle(getTabTitle());
            mainTab.setTopLeftListener(null, 0);
            mainTab.setTopRightListener(getTopRightListener(), getTopRightIconResourceId());
        }
    }

    /**
     * Called once location services can be used. Fills location with the last known location
     * when a location permission is granted.
     */
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location lastLocation) {
                            location = lastLocation;
                        }
                    });
        }
    }

    /**
     * MainTab asks the top fragment first. Returning true means Back was handled here.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected abstract int getLayoutId();

    protected abstract String getTabTitle();

    /**
     * A null listener hides MainTab's top-right button.
     */
    public View.OnClickListener getTopRightListener() {
        return null;
    }

    /**
     * Background of MainTab's top-right button, used when getTopRightListener is not null.
     */
    public int getTopRightIconResourceId() {
        return 0;
    }

    public boolean registerGMS() {
        return false;
    }
}
