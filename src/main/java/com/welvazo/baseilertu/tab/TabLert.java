/*
 * Runs a tab where the user writes an alert, optionally adds a cropped photo, picks friends and
 * groups, and sends it with the device location as an XML request. The send runs from the send
 * button through getLert and doLert, which posts to Constants.URL_LERT via RequestTask; the reply
 * comes back in onRequestCompleted, which shows the server error or calls showLertResult to reset
 * the form. The friend and group dialogs, DialogAdapter and populateView share selectedFriends,
 * selectedGroups and their token-view lists, which doLert reads and showLertResult clears. The
 * location comes from onConnected, which stores it, draws the map through initMap and makes it
 * available to doLert.
 */
package com.welvazo.baseilertu.tab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.LanguageHelper;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements AsyncListener so that the RequestTask started in doLert delivers the server reply to
 * onRequestCompleted on this instance.
 */
public class TabLert extends BaseTab implements AsyncListener, Switch.OnCheckedChangeListener {

    /**
     * Replaced with a new handler in setTextToView and getTabTitle as well as in onCreateView;
     * each use reads language row 0.
     */
    private DbHandler db;
    LatLngBounds.Builder builder;
    private GoogleMap mMap;

    private MapFragment mMapFragment;

    ProgressDialog mProgressDialog;
    AlertDialog mAlertDialog;

    /**
     * Created fresh each time the image button is tapped, then used as the camera and gallery
     * target and the crop input in onActivityResult; it is deleted once the crop result has been
     * read.
     */
    private File tempFile;
    private Uri uri;

    private LayoutInflater inflater;

    ScrollView mainScrollView;
    EditText txtMessage;

    LinearLayout Lert;
    TextView tvLert;
    ImageView selectImage;

    /**
     * Null means no photo is attached; doLert checks this to choose between a filled image element
     * and an empty one, and showLertResult sets it back to null after a send succeeds.
     */
    Bitmap lertImage;

    RelativeLayout layoutFb;
    ImageView imgLertToFb;

    Switch lertToBESCheckBox;
    TextView lertToBESMessageTextView;
    RelativeLayout lertToBESView;

    RelativeLayout lertToTrafficPoliceView;
    Switch lertToTrafficPoliceCheckBox;

    RelativeLayout layoutFriends;
    TextView txtFriends;
    ImageView addFriend;
    /**
     * Token views currently shown for the chosen friends; rebuilt from selectedFriends when the
     * dialog's OK is pressed and laid out by populateView.
     */
    List<View> fViews;
    /**
     * Persists across dialog openings; membership tests use Item.equals, which compares ids only,
     * so a freshly built Item for the same user counts as already selected.
     */
    List<Item> selectedFriends;
    RelativeLayout layoutGroups;
    TextView txtGroups;
    ImageView addGroup;
    List<View> gViews;
    List<Item> selectedGroups;
    /**
     * The list the open dialog's adapter holds by reference; search refills this same list in
     * place so notifyDataSetChanged shows the new rows, and reopening either dialog replaces it.
     */
    List<Item> items;
    TextView tvRoadLert,tvLertAmbulance;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // The returned root view comes from the base class; every later findViewById in this
        // method and in init searches it.
        View v = super.onCreateView(inflater,container,savedInstanceState);
        this.inflater = inflater;

        db = new DbHandler(getContext());

        // Non-cancellable, so the user can't dismiss it with back; onRequestCompleted and onPause
        // dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);

        txtMessage = (EditText) v.findViewById(R.id.lert_txtMessage);
        // Lets the multi-line message field scroll its own text inside the surrounding ScrollView
        // instead of the page taking the drag.
        txtMessage.setOnTouchListener(new View.OnTouchListener() {

            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                if(v.getId() == R.id.lert_txtMessage) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // On finger up the parent is allowed to intercept again, so the page scrolls
                    // normally after the gesture ends; returning false leaves the EditText's own
                    // touch handling in place.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.performClick();
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

                return false;
            }
        });

        // Must follow the txtMessage lookup, because init calls setTextToView, which sets that
        // field's hint.
        init(v);

        return v;
    }

    public void init(View v) {
        Lert = (LinearLayout) v.findViewById(R.id.getLert);
        tvLert = (TextView) v.findViewById(R.id.tvLert);
        selectImage = (ImageView) v.findViewById(R.id.lert_imageOptions);

        lertToBESView = (RelativeLayout) v.findViewById(R.id.lert_lertToBESView);
        lertToTrafficPoliceView = (RelativeLayout) v.findViewById(R.id.lert_to_traffic_police_view);

        lertToBESCheckBox = (Switch) v.findViewById(R.id.lert_lertToBES);


        lertToTrafficPoliceCheckBox = (Switch) v.findViewById(R.id.lert_to_traffic_police);

        lertToBESMessageTextView = (TextView) v.findViewById(R.id.lert_lertToBESMessageTextView);

        layoutFb = (RelativeLayout) v.findViewById(R.id.lert_facebook);
        imgLertToFb = (ImageView) v.findViewById(R.id.lert_fb_selected);

        selectedFriends = new ArrayList<>();
        layoutFriends = (RelativeLayout) v.findViewById(R.id.lert_friends);
        txtFriends = (TextView) v.findViewById(R.id.lert_txtFriends);
        addFriend = (ImageView) v.findViewById(R.id.lert_addFriend);

        selectedGroups = new ArrayList<>();
        layoutGroups = (RelativeLayout) v.findViewById(R.id.lert_groups);
        txtGroups = (TextView) v.findViewById(R.id.lert_txtGroups);
        addGroup = (ImageView) v.findViewById(R.id.lert_addGroup);

        tvRoadLert = (TextView) v.findViewById(R.id.tv_lert_road);
        tvLertAmbulance = (TextView) v.findViewById(R.id.tv_lert_ambulance);

        // The send button; the length test runs before getLert, so an over-long message never
        // reaches the click debounce or the request.
        Lert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the message reaches 500 characters or more, the wait message is shown and
                // nothing is sent.
                if(txtMessage.getText().toString().length() >= 500){
                    String message = Utils.Alertmsg(getContext(),"msg_lert_waiting");
                    Utils.alert(getContext(), message, mAlertDialog);

                }else {
                    getLert();
                }
            }
        });

        // Runs after all labels have been looked up, since it writes text into tvLert, tvRoadLert,
        // tvLertAmbulance and lertToBESMessageTextView.
        setTextToView();

        lertToTrafficPoliceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (lertToTrafficPoliceCheckBox.isChecked()) {

                } else {

                }
            }
        });

        // Shows the explanatory text only while the BES switch is on, and hides it with GONE so it
        // takes no space when off.
        lertToBESCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (lertToBESCheckBox.isChecked()) {
                    lertToBESMessageTextView.setVisibility(View.VISIBLE);

                }
                else {
                    lertToBESMessageTextView.setVisibility(View.GONE);

                }
            }
        });

        // Only the police and AIS builds show these options
        if (!AppConstants.BUILD_VARIANT.equals("police_ilertu") && !AppConstants.BUILD_VARIANT.equals("ais_aunjaiilu")) {

            lertToBESView.setVisibility(View.GONE);
            lertToTrafficPoliceView.setVisibility(View.GONE);

        }

        // Starts each view creation with no attached photo, so a photo picked before the view was
        // recreated is not sent.
        lertImage = null;
        selectImage.setOnClickListener(view -> {

            // When the camera permission check returns false, nothing else happens in this
            // handler.
            if (permissions.checkPermissionsCamera()) {
                tempFile = ImageUtils.getTempFile(getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getContext(), AppConstants.FILE_PROVIDER_AUTHORITY, tempFile);
                } else {
                    uri = Uri.fromFile(tempFile);
                }
                ImageUtils.showImageOptions(getActivity(), mAlertDialog, uri);
            }
        });

        fViews = new ArrayList<>();
        gViews = new ArrayList<>();

        // Opens a multi-select dialog of friends; each row becomes an Item with cache key "u_"
        // plus the user id, and rows already in selectedFriends start checked.
        layoutFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View dialog_view = View.inflate(getActivity(), R.layout.item_dialog, null);
                builder.setView(dialog_view);
                builder.setTitle(R.string.friends);
                // An empty search string is passed so the dialog opens on the unfiltered friend
                // list.
                final List<User> users = dataManager.getUsers(User.UserType.Friend, "");
                items = new ArrayList<>();
                for (User u : users) {
                    Item i = new Item(u.getId(), Utils.getUserName(u), "u_" + u.getId(), u.getImagePath(), u.getImageUrl());
                    if (selectedFriends.contains(i)) {
                        i.setSelected(true);
                    }
                    items.add(i);
                }
                final DialogAdapter adapter = new DialogAdapter(getActivity(), items, true);
                ListView lvItems = (ListView) dialog_view.findViewById(R.id.dialog_items);
                lvItems.setAdapter(adapter);
                // Row taps read the checkbox before toggling it: an unchecked box means the item
                // is being chosen, so it is added, and the toggle then shows it checked.
                lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.items_cb);
                        Item item = items.get(i);
                        if (!cb.isChecked()) {
                            item.setSelected(true);
                            selectedFriends.add(item);
                        } else {
                            item.setSelected(false);
                            selectedFriends.remove(item);
                        }
                        cb.toggle();
                    }
                });
                final EditText txtSearch = (EditText) dialog_view.findViewById(R.id.dialog_txtSearch);

                // Only a key-down of Enter runs the search; returning true consumes it so no
                // newline is typed, and other keys pass through.
                txtSearch.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                            List<User> users = dataManager.getUsers(User.UserType.Friend, txtSearch.getText().toString());
                            // Cleared and refilled rather than replaced, because the adapter keeps
                            // a reference to this exact list.
                            items.clear();
                            for (User u : users) {
                                Item i = new Item(u.getId(), Utils.getUserName(u), "u_" + u.getId(), u.getImagePath(), u.getImageUrl());
                                if (selectedFriends.contains(i)) {
                                    i.setSelected(true);
                                }
                                items.add(i);
                            }
                            adapter.notifyDataSetChanged();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });
                // Rebuilds every friend token from the current selection; each label gets a new id
                // from generateViewId so ids stay distinct within the layout.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface,int i) {
                        dialogInterface.dismiss();

                        fViews.clear();

                        for (Item item : selectedFriends) {
                            View tokenView = inflater.inflate(R.layout.item_token, null);
                            TextView text = (TextView) tokenView.findViewById(R.id.text);
                            text.setText(item.getName());
                            text.setId(generateViewId());

                            fViews.add(tokenView);
                        }

                        populateView(layoutFriends, txtFriends, addFriend, fViews, getActivity());
                    }
                });
                // Back or an outside tap redraws the existing token views unchanged instead of
                // rebuilding them from selectedFriends.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        populateView(layoutFriends, txtFriends, addFriend, fViews, getActivity());
                    }
                });
                AlertDialog alert = builder.create();
                // Keeps the keyboard closed when the dialog first appears, so the list is visible
                // before the user taps the search field.
                alert.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                alert.show();
            }
        });

        // Same flow as the friends dialog but over groups; cache keys use the "g_" prefix and the
        // adapter flag is false, so checkbox clicks update selectedGroups.
        layoutGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View dialog_view = View.inflate(getActivity(), R.layout.item_dialog, null);
                builder.setView(dialog_view);
                builder.setTitle(R.string.groups);
                // An empty search string loads every group for the first display.
                final List<Group> groups = dataManager.getGroups("");
                items = new ArrayList<>();
                for (Group g : groups) {
                    Item i = new Item(g.getId(), g.getGroupName(), "g_" + g.getId(), g.getImagePath(), g.getImageUrl());
                    if (selectedGroups.contains(i)) {
                        i.setSelected(true);
                    }
                    items.add(i);
                }

                final DialogAdapter adapter = new DialogAdapter(getActivity(), items, false);
                ListView lvItems = (ListView) dialog_view.findViewById(R.id.dialog_items);
                lvItems.setAdapter(adapter);
                lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0,View view,int i,long arg3) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.items_cb);
                        Item item = items.get(i);
                        if (!cb.isChecked()) {
                            item.setSelected(true);
                            selectedGroups.add(item);
                        } else {
                            item.setSelected(false);
                            selectedGroups.remove(item);
                        }
                        cb.toggle();
                    }
                });
                final EditText txtSearch = (EditText) dialog_view.findViewById(R.id.dialog_txtSearch);
                txtSearch.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                            List<Group> groups = dataManager.getGroups(txtSearch.getText().toString());
                            items.clear();
                            for (Group g : groups) {
                                Item i = new Item(g.getId(), g.getGroupName(), "g_" + g.getId(), g.getImagePath(), g.getImageUrl());
                                if (selectedGroups.contains(i)) {
                                    i.setSelected(true);
                                }
                                items.add(i);
                            }
                            adapter.notifyDataSetChanged();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,int i) {
                        dialogInterface.dismiss();

                        gViews.clear();

                        // Each selected group becomes one token view, in the order the groups were
                        // selected.
                        for (final Item item : selectedGroups) {

                            View tokenView = inflater.inflate(R.layout.item_token, null);
                            TextView text = (TextView) tokenView.findViewById(R.id.text);
                            text.setText(item.getName());
                            text.setId(generateViewId());
                            gViews.add(tokenView);

                        }

                        populateView(layoutGroups, txtGroups, addGroup, gViews, getActivity());
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        populateView(layoutGroups, txtGroups, addGroup, gViews, getActivity());
                    }
                });
                AlertDialog alert = builder.create();
                alert.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                alert.show();
            }
        });

    }

    /**
     * Reads the localized texts for this tab as a JSON string from language row 0 and applies them
     * to the hint and labels.
     */
    private void setTextToView() {

        db = new DbHandler(getContext());

        String textToView = db.getLanguage(0).getLert();

        try {

            // A missing key throws at that getString, so the fields after it keep their layout
            // text; for example, without "lb_ambulance_request" neither the BES detail text nor
            // the title is replaced.
            JSONObject json = new JSONObject(textToView);
            txtMessage.setHint(json.getString("ph_message"));
            tvRoadLert.setText(json.getString("lb_road_accident"));
            tvLertAmbulance.setText(json.getString("lb_ambulance_request"));
            lertToBESMessageTextView.setText(json.getString("lb_call_service_detail"));
            tvLert.setText(json.getString("title_request"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instance-level counter, so each tab instance starts its ids at 1.
     */
    private AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Hands out ids from 1 to 0x00FFFFFF with a compare-and-set loop, retrying if another thread
     * changed the counter between read and write. When the counter holds 0x00FFFFFF, that value is
     * returned and 1 is stored, so 0, which View treats as no id, is never issued.
     */
    public int generateViewId() {
        for ( ; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Handles the camera, gallery and crop results in turn: both image sources end by cropping
     * tempFile, and the crop result is decoded into lertImage.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning early on cancel matters because later branches read data or tempFile, which a
        // cancelled picker leaves without new content.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case ImageUtils.TAKE_PICTURE: // photo taken with the camera
                ImageUtils.cropImage(getActivity(), tempFile);
                break;
            case ImageUtils.SELECT_PICTURE: // photo picked from the gallery
                try {
                    // The gallery image is copied into tempFile so the crop step has the same file
                    // input as the camera path; any failure is only logged and no crop starts.
                    InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    ImageUtils.copyStream(is, fos);
                    fos.close();
                    is.close();
                    ImageUtils.cropImage(getActivity(), tempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ImageUtils.CROP_IMAGE: // cropped photo
                // Decode and preview are both taken from the file before it is deleted; the
                // resized bitmap, not the full decode, is what doLert sends.
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                selectImage.setImageDrawable(Drawable.createFromPath(tempFile.getPath()));
                lertImage = ImageUtils.resizeImage(bitmap,600,600);
                if(tempFile.exists()){
                    tempFile.delete();
                }

                break;
        }
    }

    /**
     * Lays out token views as rows of horizontal LinearLayouts inside parent. The first row sits
     * between the label and the add button, and a new row starts below the previous one once the
     * summed token widths reach the room available.
     */
    private void populateView(RelativeLayout parent, View txt, View add, List<View> views, Context context) {

        // Detaches tokens from the old rows first; a token view that still had a parent would make
        // the addView calls below throw IllegalStateException.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if(v instanceof LinearLayout) {
                ((LinearLayout)v).removeAllViews();
            }
        }
        parent.removeAllViews();


        parent.addView(txt);
        parent.addView(add);

        // measure(0, 0) asks for unspecified size, giving the label and button their natural
        // widths; getWidth is the last laid-out width and is 0 before the first layout pass.
        parent.measure(0, 0);
        int wid = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Room for the first row, for example a 600 px parent with no padding, a 150 px label and
        // a 50 px button leaves 400 px.
        wid = wid - txt.getMeasuredWidth() - add.getMeasuredWidth();

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        rl.addRule(RelativeLayout.RIGHT_OF, txt.getId());
        rl.addRule(RelativeLayout.LEFT_OF, add.getId());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The row keeps an id so the next row can be placed below it.
        int lastId = generateViewId();
        layout.setId(lastId);

        int w = 0;
        for (int i = 0; i < views.size(); i++) {
            views.get(i).measure(0, 0);
            int lw = views.get(i).getMeasuredWidth();
            w += lw;
            // With the 400 px room and tokens of 180, 180 and 120 px, the first two fit (360), and
            // the third brings the total to 480, so it starts a new row. If the first token alone
            // fills the room, an empty first row is added and that token opens the second row.
            if (w >= wid) {
                parent.addView(layout, rl);

                rl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.BELOW, txt.getId());
                rl.addRule(RelativeLayout.BELOW, add.getId());
                rl.addRule(RelativeLayout.BELOW, lastId);

                layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                lastId = generateViewId();
                layout.setId(lastId);

                layout.addView(views.get(i), lp);
                layout.measure(0, 0);

                // The running width restarts at the token that opened the row, and the room
                // becomes the parent's full inner width, since later rows lie below the label and
                // button.
                w = views.get(i).getMeasuredWidth();
                wid = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            } else {
                layout.addView(views.get(i), lp);
            }
        }

        // The last row is always attached, so an empty token list still leaves one empty row
        // between label and button.
        parent.addView(layout, rl);
    }

    /**
     * Builds the alert request as an XML string and posts it; the reply arrives in
     * onRequestCompleted.
     */
    public void doLert() {
        String xml = "";
        xml += "	<lert>";
        boolean isToBESCheckBoxSelected = false;
        boolean isToTrafficPoliceCheckBoxSelected = false;
        // Both operands are constants, so this condition is false here. Both flags stay false
        // whatever the switches show.
        if (AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
            isToBESCheckBoxSelected = lertToBESCheckBox.isChecked();
            isToTrafficPoliceCheckBoxSelected = lertToTrafficPoliceCheckBox.isChecked();
        }
        xml += "		<lertToBes>" + isToBESCheckBoxSelected +"</lertToBes>";
        xml += "		<lertToTraffic>" + isToTrafficPoliceCheckBoxSelected +"</lertToTraffic>";
        // The note is the only user text in the body and is HTML-encoded so characters such as <
        // or & don't break the XML; the other values are booleans, numbers and ids.
        xml += "		<note>" + TextUtils.htmlEncode(txtMessage.getText().toString()) + "</note>";

        if(lertImage != null){

            // Stays empty if compression or encoding throws, in which case an empty imageSource is
            // still sent.
            String picture = "";
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                lertImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] producedImage = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into the encoded text, and those breaks end
                // up inside imageSource.
                picture = Base64.encodeToString(producedImage, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println(picture);
            // The language element is only written when a photo is attached.
            xml += "		<language>" + LanguageHelper.getInstance(getContext()).getDefaultLanguage() + "</language>";
            xml += "		<image>";
            xml += "			<imageSource>" + picture + "</imageSource>";
            xml += "			<postType>" + 1 + "</postType>";
            xml += "		</image>";

        } else {
            xml += "		<image/>";
        }

        // The location comes from the last fix stored in onConnected; with no fix an empty
        // location element is sent.
        if (location != null) {
            xml += "		<location>";
            xml += "			<latitude>" + location.getLatitude() + "</latitude>";
            xml += "			<longitude>" + location.getLongitude() + "</longitude>";
            xml += "			<satelliteNumber/>";
            xml += "			<accuracy>" + location.getAccuracy() + "</accuracy>";
            xml += "			<accuracyMeters/>";
            xml += "			<accuracyYards/>";
            xml += "		</location>";
        } else {
            xml += "		<location/>";
        }

        xml += "		<share>";
        xml += "			<service/>";
        xml += "			<social shareToFacebook=\"true\" shareToTwitter=\"false\" />";
        xml += "			<friends all=\"false\">";

        for (Item f : selectedFriends) {
            xml += "        <friend id=\"" + f.getId() + "\" />";
        }
        xml += "            </friends>";

        xml += "			<groups all=\"false\">";

        for (Item g : selectedGroups) {
            xml += "        <group id=\"" + g.getId() + "\" />";
        }
        xml += "            </groups>";
        xml += "		</share>";
        xml += "	</lert>";

        // Wraps the body into the full request for the "ilertu.lerts-add" call before it is
        // posted.
        xml = Utils.generateOldRequest("ilertu.lerts-add", getActivity(), preferences, xml);

        RequestTask request = new RequestTask(getActivity(), this, "");
        String progessdialog = Utils.Alertmsg(getContext(),"msg_lert_waiting");
        request.setProgressDialogMessage(progessdialog);
        request.setShowProgressDialog(true);
        // The progress dialog shown during the request belongs to RequestTask and uses the waiting
        // message.
        request.execute(Constants.URL_LERT, xml);
    }

    /**
     * A null result does nothing here; the timeout string shows the failure message, and any other
     * text is parsed as XML.
     */
    @Override
    public void onRequestCompleted(String result) {

        if (result != null && !result.equals(getString(R.string.error_timeout))) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded while parsing the server reply.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = null;
            try {
                documentBuilder = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(result));
                Document doc = documentBuilder.parse(is);

                // Any error element in the reply counts as failure, wherever it appears in the
                // document.
                NodeList nodes = doc.getElementsByTagName("error");
                if (nodes.getLength() > 0) {
                    Utils.alertError(getActivity(), doc, mAlertDialog);
                    mProgressDialog.dismiss();
                } else {
                    showLertResult();
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // A parse failure shows the same failure message as a timeout.
                e.printStackTrace();
                Utils.alert(getActivity(), Utils.Alertmsg(getContext(),"msg_lert_failed"), mAlertDialog);
            }
        } else if(result != null && result.equals(getString(R.string.error_timeout))) {
            String msg = Utils.Alertmsg(getContext(),"msg_lert_failed");
            Utils.alert(getActivity(), msg, mAlertDialog);
            mProgressDialog.dismiss();
        }
    }

    /**
     * Resets the form after a successful send and then shows the success message.
     */
    public void showLertResult() {
        String msg = ""; //message when success

        txtMessage.setText("");

        // The token lists are emptied before populateView so the friend and group areas are
        // redrawn without tokens, and the selections are cleared after that.
        fViews.clear();
        populateView(layoutFriends, txtFriends, addFriend, fViews, getActivity());
        selectedFriends.clear();

        gViews.clear();
        populateView(layoutGroups, txtGroups, addGroup, gViews, getActivity());
        selectedGroups.clear();

        if(lertImage != null){
            lertImage = null;
            selectImage.setImageResource(R.drawable.ic_take_photo);
        }
        msg = Utils.Alertmsg(getContext(), "msg_lert_success");
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(msg)
                .setCancelable(false).setPositiveButton(Utils.Common(getActivity(), "btn_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });
        // Kept in mAlertDialog so onPause can dismiss it if the tab pauses while it is open.
        mAlertDialog = alert.create();
        mAlertDialog.show();

    }

    /**
     * Draws the device location on the child map fragment as a marker made from the user's photo;
     * it does nothing if the fragment is no longer attached.
     */
    private void initMap(View v) {

        if(getActivity() == null || !isAdded())
            return;

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(com.welvazo.baseilertu.R.id.map);
        // The map arrives asynchronously; the location is read when it is ready, so a null fix
        // then shows a toast instead of a marker.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                if (location == null) {
                    Toast.makeText(getActivity(), getString(com.welvazo.baseilertu.R.string.no_gps_signal), Toast.LENGTH_LONG).show();
                } else {
                    mMap.clear();

                    // The user's cached photo is looked up under "u_" plus the stored user id,
                    // with the default avatar when that returns null.
                    Bitmap b = ImageUtils.getBitmap("u_" + preferences.getLong("pref_user_id", 0), me.getImagePath());
                    if (b == null) {
                        b = CacheUtils.getBitmapFromMemCache("default_user", getActivity(), R.drawable.default_user);
                    }

                    Bitmap originalPin = BitmapFactory.decodeResource(getResources(), R.drawable.marker_red);
                    originalPin = ImageUtils.getMarker(originalPin, b);
                    LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
                    mMap.addMarker(new MarkerOptions().position(ll)
                            .title(getString(R.string.you_are_here))
                            .icon(BitmapDescriptorFactory.fromBitmap(originalPin)));

                    // Zoom level 17 centres closely on the marker.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(ll, 17.0F);
                    mMap.animateCamera(cameraUpdate);

                    // Only reached from onConnected after a location permission has been
                    // confirmed; setMyLocationEnabled requires one.
                    googleMap.setMyLocationEnabled(true);
                    mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {

                            // Returning false keeps the map's default behaviour of moving the
                            // camera to the current location.
                            return false;
                        }
                    });

                    mMap.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
                        @Override
                        public void onMyLocationClick(Location location) {

                        }
                    });

                }
            }
        });

    }

    @Override
    public boolean registerGMS(){
        return true;
    }

    /**
     * Fetches the last known location once Play services connects; if both fine and coarse
     * location are denied it returns without a location or map.
     */
    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        Log.d("Tablert","onconnect google ");
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
                    @Override
                    public void onSuccess(android.location.Location loc) {
                        // getLastLocation can deliver null, for example with no recent fix, and
                        // initMap then shows the no-signal toast; this stored value is also what
                        // doLert sends.
                        location = loc;
                        initMap(null);
                    }
                });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * List adapter for the friend and group dialogs; it holds the caller's item list by reference,
     * and selectFriend chooses which selection list its checkbox clicks update.
     */
    public class DialogAdapter extends BaseAdapter {

        private List<Item> items = new ArrayList<Item>();
        private LayoutInflater layoutInflater;
        public ImageLoader imageLoader;
        private boolean selectFriend;

        public DialogAdapter(Context context,List<Item> items, boolean selectFriend) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = items;
            this.selectFriend = selectFriend;

            imageLoader = new ImageLoader(context, R.drawable.noimg);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Item getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            CheckBox cb;
            ImageView image;
            TextView name;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent) {
            ViewHolder holder;
            final Item item = items.get(position);
            // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
            // inflated and tagged.
            if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.item_option, parent, false);
                holder = new ViewHolder();

                holder.cb = (CheckBox) convertView.findViewById(R.id.items_cb);
                holder.image = (ImageView) convertView.findViewById(R.id.items_image);
                holder.name = (TextView) convertView.findViewById(R.id.items_name);

                convertView.setTag(holder);
            }

            // Images are loaded at 128 by 128 under the item's "u_" or "g_" cache key.
            imageLoader.displayImage(holder.image, item.getCacheKey(), item.getImagePath(), item.getImageUrl(), 128, 128);
            holder.name.setText(item.getName());
            // Checked state comes from the Item, not the recycled view, so a reused row shows the
            // right state for its new item.
            holder.cb.setChecked(item.isSelected());

            // Replaced on every bind because a recycled row may now show a different item. The box
            // has already toggled when this runs, so isChecked is the new state.
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setSelected(((CheckBox) v).isChecked());
                    if (((CheckBox) v).isChecked()) {
                        if (selectFriend) {
                            selectedFriends.add(item);

                        } else {
                            selectedGroups.add(item);
                        }
                    } else {
                        if (selectFriend) {
                            selectedFriends.remove(item);

                        } else {
                            selectedGroups.remove(item);
                        }
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * One selectable row; equality depends only on id, so two Items with the same id are equal
     * even if name or selection differ.
     */
    public class Item {
        private long id;
        private String name;
        private String cacheKey;
        private String imagePath;
        private String imageUrl;
        private boolean isSelected;

        /**
         * Every Item starts unselected; the dialogs mark it selected afterwards when the id is
         * already chosen.
         */
        public Item(long id, String name, String cacheKey, String imagePath, String imageUrl) {
            this.id = id;
            this.name = name;
            this.cacheKey = cacheKey;
            this.imagePath = imagePath;
            this.imageUrl = imageUrl;
            this.isSelected = false;
        }

        @Override
        public boolean equals(Object o) {
            return (o != null && o instanceof Item && id == ((Item) o).id);
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

    }

    /**
     * Dismisses open dialogs so they don't outlive the paused tab; mProgressDialog is created in
     * onCreateView, so it exists by the time the tab is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMap != null) {
            mMap.setOnCameraChangeListener(null);

        }
        if(mAlertDialog != null)
            mAlertDialog.dismiss();
        mProgressDialog.dismiss();
    }

    /**
     * Reads "title_lert" from the same JSON as setTextToView; on any failure the sign_in string is
     * returned as the title.
     */
    @Override
    protected String getTabTitle() {
        db = new DbHandler(getContext());
        String textLert = getString(R.string.sign_in);
        String textToView = db.getLanguage(0).getLert();
        try {
            JSONObject json = new JSONObject(textToView);
            textLert = json.getString("title_lert");

        } catch (Exception e) {
            Log.d("error title", "error"+e);
        }
        return textLert;
    }

    /**
     * Elapsed-realtime time of the last accepted send; starting at 0 lets the first click through
     * once the device has been up for at least a second.
     */
    private long mLastClickTime = 0;
    private final long MIN_CLICK_INTERVAL=1000;
    /**
     * Drops clicks that come within MIN_CLICK_INTERVAL of the last accepted one. For example, a
     * send accepted at 5000 ms ignores a tap at 5600 ms (600 < 1000) but accepts one at 6100 ms;
     * elapsedRealtime keeps counting during deep sleep and isn't affected by clock changes.
     */
    public void getLert(){

        long elapsedTime=SystemClock.elapsedRealtime()-mLastClickTime;

        if(elapsedTime<MIN_CLICK_INTERVAL){
            return;
        }

        // The timestamp is taken before doLert, so repeated taps while the request is being built
        // or sent are still blocked for the interval.
        mLastClickTime=SystemClock.elapsedRealtime();

        doLert();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_lert;
    }
}
