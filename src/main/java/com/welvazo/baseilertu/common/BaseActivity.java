package com.welvazo.baseilertu.common;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.permission.Permissions;

/**
 * Base of the signed-in screens. It puts the title bar (R.layout.title_bar) above the screen's
 * layout, fills the shared fields before the subclass's onCreate goes on, and, for screens whose
 * registerGMS() is true, calls onConnected once the screen is created.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected SharedPreferences preferences;
    protected DataManager dataManager;
    protected Permissions permissions;
    /**
     * Last known location; null until onConnected has found one.
     */
    protected Location location;
    /**
     * The top-right button of the title bar.
     */
    protected View topRightNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);
        dataManager = new DataManager(this);
        permissions = new Permissions(this);

        // The title bar on top, the screen's own layout below it taking the remaining height.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.title_bar, root, true);
        View content = getLayoutInflater().inflate(getLayoutId(), root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Subclasses read fields that their getActivityTitle fills, right after this returns.
        TextView txtTitle = (TextView) findViewById(R.id.title_center);
        String title = getActivityTitle();
        if (title == null || title.isEmpty()) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
            txtTitle.setVisibility(View.VISIBLE);
        }

        View topLeft = findViewById(R.id.title_left);
        View.OnClickListener topLeftListener = getTopLeftListener();
        if (topLeftListener != null) {
            topLeft.setVisibility(View.VISIBLE);
            topLeft.setOnClickListener(topLeftListener);
        } else {
            topLeft.setVisibility(View.GONE);
        }

        topRightNav = findViewById(R.id.title_right);
        View.OnClickListener topRightListener = getTopRightListener();
        if (topRightListener != null) {
            topRightNav.setBackgroundResource(getTopRightIconResourceId());
            topRightNav.setVisibility(View.VISIBLE);
            topRightNav.setOnClickListener(topRightListener);
        } else {
            topRightNav.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate has finished, so its views and fields are ready.
        if (registerGMS()) {
            onConnected(null);
        }
    }

    /**
     * Called once location services can be used. Fills location with the last known location
     * when a location permission is granted.
     */
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location lastLocation) {
                            location = lastLocation;
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected abstract int getLayoutId();

    protected abstract String getActivityTitle();

    /**
     * A null listener hides the top-left button.
     */
    public View.OnClickListener getTopLeftListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
    }

    /**
     * A null listener hides the top-right button.
     */
    public View.OnClickListener getTopRightListener() {
        return null;
    }

    /**
     * Background of the top-right button, used when getTopRightListener is not null.
     */
    public int getTopRightIconResourceId() {
        return 0;
    }

    public boolean registerGMS() {
        return false;
    }
}
