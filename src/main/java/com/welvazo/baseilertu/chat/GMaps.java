/*
 * Shows a map with the user's last known position and markers for the other members of the current
 * conversation. Once the location services connection reports in, onConnected checks location
 * permission, fetches the last location and calls initMap. onMapReady places the user's red avatar
 * marker and then calls getFriendLocation, which posts an XML request whose reply reaches
 * onRequestCompleted and becomes blue avatar markers. While the screen is open, chat messages for
 * this conversation collect in the inherited list and are handed back to the caller when the
 * top-left button closes it.
 */
package com.welvazo.baseilertu.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.LoadImageTask;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GMaps extends InnerChatActivity implements AsyncListener {
    /**
     * Assigned in onMapReady. onRequestCompleted relies on it being set, which holds because the
     * friend location request is only sent from that callback.
     */
    private GoogleMap mMap;
    /**
     * Red pin with the user's avatar drawn on it, built once in onCreate and used for the
     * you-are-here marker.
     */
    private Bitmap myMarker;
    /**
     * Base pin for friends; each friend marker draws an avatar onto it.
     */
    Bitmap blueMarker;
    /**
     * Avatar used when a friend's image download returns no bitmap.
     */
    Bitmap defaultAvatar;
    /**
     * Passed to Utils.alertError for server errors and dismissed in onPause.
     */
    AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User me = dataManager.getUser(myId);
        // Looks up the cached avatar under the key u_ plus the stored user id, the same value the
        // parent keeps in myId; the default picture is used when none is found.
        myMarker = ImageUtils.getBitmap("u_" + preferences.getLong("pref_user_id", 0), me.getImagePath());
        if (myMarker == null) {
            myMarker = CacheUtils.getBitmapFromMemCache("default_user", this, R.drawable.default_user);
        }
        // Merges the red pin and the avatar into the single bitmap used as the marker icon.
        myMarker = ImageUtils.getMarker(BitmapFactory.decodeResource(getResources(), R.drawable.marker_red), myMarker);
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);
        blueMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_blue);
    }

    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously, so everything that needs mMap runs inside this callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // location is null when the provider had no last fix; then the user marker and
                // camera move are skipped and a no-signal toast is shown instead.
                if (location != null) {
                    LatLng gps = new LatLng(location.getLatitude(), location.getLongitude());
                    mMap.addMarker(new MarkerOptions().position(gps)
                            .title(getString(R.string.you_are_here))
                            .icon(BitmapDescriptorFactory.fromBitmap(myMarker)));
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(gps, 17);

                    mMap.animateCamera(center);

                    // Needs location permission, which onConnected checked before calling initMap.
                    googleMap.setMyLocationEnabled(true);

                    mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            // Returning false keeps the map's default behaviour of centring the
                            // camera on the user.
                            return false;
                        }
                    });

                    mMap.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
                        @Override
                        public void onMyLocationClick(Location location) {

                        }
                    });
                } else {
                    Toast.makeText(GMaps.this, getString(R.string.no_gps_signal), Toast.LENGTH_LONG).show();
                }
                // Friends are requested whether or not the user's own position is known.
                getFriendLocation();
            }

        });
    }

    public void getFriendLocation() {
        // Builds the request body from the conversation type text and id, both read from the
        // intent in getActivityTitle.
        String conversationTypeXml = "<location_type>" + this.conversationType.getText() + "</location_type>";
        String body = conversationTypeXml + "<member_location_id>" + conversationId + "</member_location_id>";
        String request = Utils.generateRequest("ilertu.user.location-watch", this, preferences, "", body);
        RequestTask task = new RequestTask(this, this);
        // Runs without a progress dialog; the reply arrives in onRequestCompleted because this
        // activity is the listener.
        task.setShowProgressDialog(false);
        task.execute(new String[]{Constants.URL_GET_LOCATION, request});
    }

    @Override
    public void onRequestCompleted(String results) {
        if (results != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            try {
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document dom = builder.parse(new InputSource(new StringReader(results)));
                // A reply with any error element is shown as an alert and yields no markers.
                if (dom.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(this, dom, mAlertDialog);
                } else {
                    NodeList nodes = dom.getElementsByTagName("V3user");
                    // Server times are parsed as GMT with milliseconds while targetFormat uses the
                    // device time zone, so 14:05:30.000 GMT shows as 16:05 on a device at GMT+2.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    SimpleDateFormat targetFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element el = (Element) nodes.item(i);
                        // Users without both coordinates are skipped. A missing postDateTime or a
                        // bad id or number throws into the catch below, which stops the loop but
                        // keeps markers already added.
                        if (el.getElementsByTagName("latitude").getLength() > 0 && el.getElementsByTagName("longitude").getLength() > 0) {
                            long id = Long.parseLong(el.getAttribute("id"));
                            double latitude = Double.parseDouble(el.getElementsByTagName("latitude").item(0).getTextContent());
                            double longitude = Double.parseDouble(el.getElementsByTagName("longitude").item(0).getTextContent());
                            String shareDate = el.getElementsByTagName("postDateTime").item(0).getTextContent();
                            shareDate = targetFormat.format(sdf.parse(shareDate));
                            // Only users known to the local data manager get a marker; unknown ids
                            // are ignored.
                            User friend = dataManager.getUser(id);
                            if (friend != null) {
                                LatLng gps = new LatLng(latitude, longitude);
                                // Final because the download callback below adds this same marker
                                // once the avatar arrives.
                                final MarkerOptions friendMarker = new MarkerOptions().position(gps)
                                        .title(Utils.getUserName(friend))
                                        .snippet(getString(R.string.shared_at) + " " + shareDate);
                                Bitmap friendAvatar = ImageUtils.getBitmap("u_" + friend.getId(), friend.getImagePath());
                                // A cached avatar gives a marker at once; otherwise the image is
                                // downloaded only when online, and with no connection this friend
                                // gets no marker at all.
                                if (friendAvatar != null) {
                                    friendMarker.icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(blueMarker, friendAvatar)));
                                    mMap.addMarker(friendMarker);
                                } else if (Utils.checkConnection(this)) {
                                    LoadImageTask task = new LoadImageTask() {
                                        @Override
                                        public void onPostExecute(Bitmap bitmap) {
                                            if (bitmap != null) {
                                                friendMarker.icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(blueMarker, bitmap)));
                                                mMap.addMarker(friendMarker);
                                            } else {
                                                // A failed download still adds the marker, using the
                                                // default avatar.
                                                friendMarker.icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(blueMarker, defaultAvatar)));
                                                mMap.addMarker(friendMarker);
                                            }
                                        }
                                    };
                                    // Saves the image at the friend's path at 128 by 128 and
                                    // caches it under the same u_ key that getBitmap was given
                                    // above.
                                    task.setPath(friend.getImagePath(), 128, 128);
                                    task.setCacheKey("u_" + friend.getId());
                                    task.execute(friend.getImageUrl());
                                }
                            }
                        }
                    }
                }
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            } catch (Exception se) {
                // Any other parse or format failure is only logged and ends processing of this
                // reply.
                se.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // super.onPause also unregisters the chat broadcast receiver.
        super.onPause();
        // Dismiss dialog when pause
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // Either fine or coarse permission is enough; with neither, initMap is never called, so no
        // markers are placed and no friend request is sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Stores the fix in the inherited location field that onMapReady
                            // reads; the value may be null.
                            GMaps.this.location = location;
                            initMap();
                        }

                    });
        }
    }

    @Override
    protected String getActivityTitle() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The conversation id and type are only set here, so getFriendLocation and the
            // inherited receiver depend on this having run; without extras they stay 0 and null
            // and the title is empty.
            conversationId = extras.getLong("id");
            conversationType = (Conversation.ConversationType) intent.getSerializableExtra("type");
            return extras.getString("name");
        }
        return "";
    }

    @Override
    public View.OnClickListener getTopLeftListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((BaseILertU) getApplication()).setDeeperThanChat(false);

                // Returns result code 1417 with the collected messages when any arrived while the
                // map was open, else RESULT_CANCELED. The extra can be added after setResult
                // because data is the same Intent object.
                Intent data = new Intent();
                if (messages.size() > 0) {
                    setResult(1417, data);
                    data.putParcelableArrayListExtra("messages", messages);
                } else {
                    setResult(Activity.RESULT_CANCELED, data);
                }
                finish();
            }
        };
    }


    @Override
    protected int getLayoutId() {
        // This layout must hold the fragment with id map that initMap casts to SupportMapFragment.
        return R.layout.act_gmaps;
    }

    @Override
    public boolean registerGMS() {
        return true;
    }
}
