/*
 * Shows one lert, taken from the "lert" parcelable extra. A ListView header carries the poster's
 * name, date, message and images, and the rows below list its replies. Once Google services
 * connect and a location permission is held, the last known location is stored and initMap adds a
 * map marker for the poster, later swapping its icon for their photo. The call, email and
 * direction buttons act on the lert's contact details and position, and directions also need the
 * stored location. A transparent image over the map sends drag gestures to the map rather than the
 * list.
 */
package com.welvazo.baseilertu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.LoadImageTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.dto.LertReply;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LertDetails extends BaseActivity {

    ProgressDialog mProgressDialog;
    private LertMessage lert;
    private MapFragment mMapFragment;
    private GoogleMap mMap;

    User me;
    private Marker iMarker = null;
    Marker uMarker;
    private ListView mListView;
    /**
     * iAvatar ends up as the user's own photo on the red marker. defaultAvatar is the plain
     * default_user image the poster's marker shows until their photo loads.
     */
    private Bitmap iAvatar, defaultAvatar;
    Bitmap uAvatar;
    private View header;
    private DbHandler db;
    LatLngBounds.Builder builder;

    AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = (ListView) findViewById(R.id.lv_lert_details);
        header = getLayoutInflater()
                .inflate(R.layout.header_lert_details, mListView, false);
        // The header is added before setAdapter, as older ListView versions require, and
        // isSelectable false keeps taps on it from counting as list clicks.
        mListView.addHeaderView(header, null, false);

        // initValues reads lert, which only getActivityTitle assigns, so the title must already
        // have been requested by this point.
        initValues();
        
        db = new DbHandler(LertDetails.this);

        // Replies come from the lert read out of the intent extras.
        RepliesAdapter adapter = new RepliesAdapter(this, lert.getReplies());
        mListView.setAdapter(adapter);

        mProgressDialog = new ProgressDialog(this);

        // User id 0 is the fallback when no id is stored.
        me = dataManager.getUser(preferences.getLong("pref_user_id", 0));
        // The cached photo keyed "u_" plus the user id is used, or else the default_user image
        // from the memory cache. Either is then combined with the red marker bitmap.
        iAvatar = ImageUtils.getBitmap("u_" + preferences.getLong("pref_user_id", 0), me.getImagePath());
        if (iAvatar == null) {
            iAvatar = CacheUtils.getBitmapFromMemCache("default_user", this, R.drawable.default_user);
        }
        iAvatar = ImageUtils.getMarker(BitmapFactory.decodeResource(getResources(), R.drawable.marker_red), iAvatar);
        uAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.marker_blue);
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);

        ImageView imageView = (ImageView) header.findViewById(R.id.transparent_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // DOWN and MOVE stop the ListView from claiming the gesture and return false so
                // the touch passes to the map beneath. UP hands control back and consumes the
                // event. Any other action, such as CANCEL, falls through to performClick.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the ListView to intercept touch events.
                        mListView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow the ListView to intercept touch events.
                        mListView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        mListView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        break;
                }

                view.performClick();
                return true;
            }
        });
    }

    private void initValues() {
        ImageLoader imageLoader = new ImageLoader(this, R.drawable.noimg);

        // Username
        TextView textView = (TextView) header.findViewById(R.id.lert_username);
        textView.setText(lert.getUsername());
        // Date Posted
        textView = (TextView) header.findViewById(R.id.lert_date_posted);
        textView.setText(lert.getSharedDatetime());
        // Status
        textView = (TextView) header.findViewById(R.id.lert_message);
        // Message order: the note detail's display text, or the default message if that throws;
        // then the plain note when it is non-empty; otherwise the default message.
        if (lert.getNoteDetail() != null){
            try{
                textView.setText(lert.getNoteDetail().toDisplay());
            }catch (Exception ex){
                textView.setText(getString(R.string.default_lert_message));
                ex.printStackTrace();
            }
        } else if (!lert.getNote().equals("")){
            textView.setText(lert.getNote());
        } else {
            textView.setText(getString(R.string.default_lert_message));
        }
        // User image
        if (!lert.getUserImageUrl().equals("")) {
            ImageView imageView = (ImageView) header.findViewById(R.id.lert_user_image);
            imageLoader.displayImage(imageView, lert.getUserImageUrl());
        }
        // Lert image
        if (!lert.getLertImageUrl().equals("")) {
            ImageView imageView = (ImageView) header.findViewById(R.id.lert_image);
            imageLoader.displayImage(imageView, lert.getLertImageUrl());
        }
    }

    @SuppressLint("ValidFragment")
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Runs once the map is ready. initMap is only called from onConnected after the location
        // permission check, which setMyLocationEnabled below needs.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;

            LatLng location = new LatLng(lert.getLatitude(), lert.getLongitude());
            // The poster's marker starts with the default avatar on the blue marker.
            uMarker = mMap.addMarker(new MarkerOptions().position(location)
                    .title(lert.getUsername()).icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(uAvatar, defaultAvatar))));

            // Image
            if (Utils.checkConnection(LertDetails.this)){
                // Fetches the poster's photo only when connected; a null result keeps the default
                // icon.
                new LoadImageTask() {
                    @Override
                    public void onPostExecute(Bitmap result) {
                        if (result != null) {
                            uMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(uAvatar, result)));
                        }
                    }
                }.execute(lert.getUserImageUrl());
            }

            // Centres the camera on the lert at zoom level 17.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 17);
            mMap.animateCamera(update);
            googleMap.setMyLocationEnabled(true);

            // Returning false keeps the map's default behaviour of moving the camera to the user's
            // location.
            mMap.setOnMyLocationButtonClickListener(() -> false);
            mMap.setOnMyLocationClickListener(myLocation -> {

            });
        });
    }

    public void makeCall(View view){
        String phone = lert.getUserTel();
        // A note detail's phone number takes priority over the poster's own number.
        if (lert.getNoteDetail() != null){
            phone = lert.getNoteDetail().getTel();
        }
        // Stops without calling when the call permission check fails.
        if (!permissions.checkPermissionsCallphone()) return;
        // A device without telephony has nothing to take the call intent.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Utils.alert(this, getString(R.string.can_not_call), mAlertDialog);
            return;
        }
        Utils.makeCall(this, phone);
    }

    public void sendEmail(View view){
        Utils.sendEmail(this, lert.getUserEmail());
    }

    public void getDirection(View view){
        // location is set in onConnected from the last known location, so it stays null until that
        // arrives, or when the device reports none.
        if (location != null) {
            String format = "https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";
            // With the current fix at 13.7,100.5 and the lert at 13.8,100.6, the query reads
            // "saddr=13.7,100.5&daddr=13.8,100.6".
            String url = String.format(format,
                    location.getLatitude(), location.getLongitude(),
                    lert.getLatitude(), lert.getLongitude());

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            // The map is null until its callback has run.
            if (mMap != null) {
                // Clears any camera-change listener before showing the toast.
                mMap.setOnCameraChangeListener(null);
            }
            Toast.makeText(this, "No GPS Location", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // Without either location permission nothing further happens, so no location or map is set
        // up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    LertDetails.this.location = location;
                    // initMap runs on every successful lookup, even when the returned location is
                    // null.
                    initMap();
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        // mProgressDialog is created in onCreate, so it is not null here.
        mProgressDialog.dismiss();
    }

    @Override
    protected String getActivityTitle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, lert stays null.
            lert = extras.getParcelable("lert");
        }

              db = new DbHandler(this);
		String lertLanguage = db.getLanguage(0).getLert();
		JSONObject lertJson;
		// Default title used when the lert language JSON or its title_response key cannot be read.
		String resp = "Response";

		  try {
			lertJson = new JSONObject(lertLanguage);
			resp = lertJson.getString("title_response");
		  }catch (Exception e){
			 Log.d("error title", "error"+e);
			}

		  return resp;

    }

    @Override
    public View.OnClickListener getTopLeftListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_lert_details;
    }


    @Override
    public boolean registerGMS(){
        return true;
    }

    /**
     * Adapter over the lert's replies, one lv_replies row each; row ids are the positions.
     */
    public class RepliesAdapter extends BaseAdapter {
        private List<LertReply> items = new ArrayList<>();
        private LayoutInflater layoutInflater;

        public RepliesAdapter(Context context, List<LertReply> items) {
            layoutInflater = LayoutInflater.from(context);

            // Stores a reference to the caller's list without copying it.
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public LertReply getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final LertReply current = items.get(position);

            ViewHolder holder;
            // Each row is inflated once and then reused. The holder kept in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lv_replies, viewGroup, false);

                holder = new ViewHolder();
                holder.username = (TextView) convertView.findViewById(R.id.reply_username);
                holder.datetime = (TextView) convertView.findViewById(R.id.reply_datetime);
                holder.message = (TextView) convertView.findViewById(R.id.reply_message);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The common language JSON is read from the database for every row drawn. If it fails
            // to parse, the message is the status alone.
            String common = db.getLanguage(0).getCommon();
    		JSONObject commonJson;
    		holder.username.setText(current.getUsername());
    		holder.datetime.setText(current.getDatetime());

    		  try {
    			  commonJson = new JSONObject(common);
                  // With the label "Status changed to" and the status "Done", the row reads
                  // "Status changed to Done".
                  holder.message.setText(commonJson.getString("lb_change_status")+" "+current.getStatus());
    		  }catch (Exception e){
    			 holder.message.setText(current.getStatus());
    			 Log.d("error title", "error"+e);
    			}
            return convertView;
        }

        private class ViewHolder {
            TextView username;
            TextView datetime;
            TextView message;
        }
    }
}
