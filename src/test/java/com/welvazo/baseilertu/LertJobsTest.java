package com.welvazo.baseilertu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.kentwinder.cropimage.CropImage;
import com.welvazo.baseilertu.activity.AddFriend;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.tab.TabU;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Part C: send a lert, the lerts received, lert details and the new-lert push. */
@RunWith(RobolectricTestRunner.class)
public class LertJobsTest {
    private static final double LAT = 13.7563, LNG = 100.5018;
    private static int counter;
    /** A sender and a friend of hers, befriended once per JVM through AddFriend and TabU. */
    private static String[] pair;
    private static String[] pairNames;

    @Before
    public void setUp() {
        AppDriver.startBackend();
        AppDriver.setUpDevice();
        setFix(LAT, LNG);
        // A device has been up for a while: taps are not dropped by the send button's 1 s debounce.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    @Test
    public void lertSentToAFriendShowsInHerLertTab() throws Exception {
        befriend();
        MainTab main = signIn(pair[0]);
        Fragment lert = tab(main, 2);
        GoogleMap map = map(lert);
        Marker me = map.getMarkers().get(0);
        assertEquals(LAT, me.getPosition().latitude, 1e-9);
        assertEquals("You are here", me.getTitle());

        AppDriver.type(main, R.id.lert_txtMessage, "Flooded road near the pier " + counter);
        attachPhoto(main);
        main.findViewById(R.id.lert_friends).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = pick.findViewById(R.id.dialog_items);
        AppDriver.idleUntil(() -> rows.getChildCount() > 0, 2000);
        assertTrue(AppDriver.texts(rows) + " " + rows.getAdapter().getCount() + " " + java.util.Arrays.toString(pairNames), AppDriver.texts(rows).contains(pairNames[1]));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.screen(main).toString(), AppDriver.screen(main).contains(pairNames[1]));

        main.findViewById(R.id.getLert).performClick();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.dialog().contains("Your lert has been sent."), 10000));
        assertEquals("", ((android.widget.EditText) main.findViewById(R.id.lert_txtMessage)).getText().toString());

        MainTab friend = signIn(pair[1]);
        tab(friend, 3);
        ListView list = friend.findViewById(R.id.lv_lerts);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(list).contains("Flooded road near the pier " + counter), 10000));
        List<String> row = AppDriver.texts(list.getChildAt(list.getHeaderViewsCount()));
        assertTrue(row.toString(), row.contains(pairNames[0]));
        assertTrue(row.toString(), row.contains("Wait for Response >"));
        assertEquals(View.VISIBLE, list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.lert_image).getVisibility());
    }

    // ---- helpers: what a user does to get there ----

    private static void setFix(double lat, double lng) {
        LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static String email(String who) {
        return who + (++counter) + "x" + (System.nanoTime() % 1000000) + "@mail.test";
    }

    /** A new user on a fresh install: Splash syncs the wording and opens SignIn, from where she signs up. */
    private static MainTab newUser(String email, String first, String last) {
        AppDriver.launch(Splash.class);
        assertNotNull(AppDriver.followTo(SignIn.class, 15000));
        MainTab main = AppDriver.signUp(email, first, last);
        assertNotNull("sign-up opens MainTab", main);
        return main;
    }

    /** Another user on this device: the first one's preferences are gone (as after sign-out), she signs in. */
    private static MainTab signIn(String email) {
        AppDriver.app().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE).edit().clear().commit();
        AppDriver.launch(Splash.class);
        SignIn signIn = AppDriver.followTo(SignIn.class, 15000);
        AppDriver.type(signIn, R.id.signin_txtUsername, email);
        AppDriver.type(signIn, R.id.signin_txtPassword, AppDriver.PASSWORD);
        signIn.signIn(null);
        MainTab main = AppDriver.followTo(MainTab.class, 20000);
        assertNotNull("sign-in opens MainTab", main);
        return main;
    }

    private static Fragment tab(MainTab main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        AppDriver.settle(200);
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static GoogleMap map(Fragment lert) throws Exception {
        SupportMapFragment f = (SupportMapFragment) lert.getChildFragmentManager().findFragmentById(R.id.map);
        Field field = SupportMapFragment.class.getDeclaredField("map");
        field.setAccessible(true);
        GoogleMap map = (GoogleMap) field.get(f);
        AppDriver.idleUntil(() -> !map.getMarkers().isEmpty(), 3000);
        return map;
    }

    /** The camera writes its picture where the app asked, then CropImage runs on it. */
    private static void attachPhoto(MainTab main) throws Exception {
        main.findViewById(R.id.lert_imageOptions).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        android.net.Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(""), "ilertu/" + target.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<CropImage> cropper = Robolectric.buildActivity(CropImage.class, crop).setup();
        shadowOf(main).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sender asks through AddFriend; her friend accepts the request in TabU. */
    private static void befriend() {
        if (pair != null) return;
        String a = email("ann"), b = email("bea");
        String family = "Friend" + counter;
        newUser(b, "Bea", family);
        long bId = AppDriver.app().getSharedPreferences("pref_ilu", 0).getLong("pref_user_id", 0);
        AppDriver.app().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE).edit().clear().commit();
        newUser(a, "Ann", "Sender" + counter);

        AddFriend add = AppDriver.launch(AddFriend.class);
        AppDriver.type(add, R.id.addfriend_search, family);
        add.findViewById(R.id.addfriend_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView found = add.findViewById(R.id.lv_users);
        assertTrue(AppDriver.idleUntil(() -> found.getChildCount() > 0 && AppDriver.texts(found).contains("Bea " + family), 10000));
        found.getChildAt(0).findViewById(R.id.users_btnAdd).performClick();
        assertTrue(AppDriver.idleUntil(() -> !AppDriver.texts(found).contains("Bea " + family), 10000));

        MainTab friend = signIn(b);
        TabU u = (TabU) tab(friend, 1);
        DataManager store = new DataManager(friend);
        List<User> requests = store.getUsers(User.UserType.Request, "");
        assertEquals(1, requests.size());
        u.handleRequest(requests.get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(AppDriver.idleUntil(() -> !store.getUsers(User.UserType.Friend, "").isEmpty(), 10000));
        pair = new String[]{a, b};
        pairNames = new String[]{"Ann Sender" + (counter), "Bea " + family};
    }
}
