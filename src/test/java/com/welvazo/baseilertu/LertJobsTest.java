/*
 * Robolectric tests that drive the app screen by screen against the backend AppDriver starts: they
 * send lerts to a friend and a group, check the send rules, check the picker's ticks, page through
 * received lerts, open lert details and handle new-lert pushes. Each test's setUp resets the
 * device through AppDriver, then sets telephony, a GPS fix and the clock. The static fields pair,
 * names, group and lertSent are filled the first time befriend or a send needs them and are reused
 * by later tests in the same JVM. So the two accounts, their friendship and their group are made
 * only once. Helpers such as signIn, tab and send act the way a user does and wait on the main
 * looper until the backend replies arrive.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.AppDriver.app;
import static com.welvazo.baseilertu.AppDriver.dialog;
import static com.welvazo.baseilertu.AppDriver.followTo;
import static com.welvazo.baseilertu.AppDriver.idle;
import static com.welvazo.baseilertu.AppDriver.idleUntil;
import static com.welvazo.baseilertu.AppDriver.launch;
import static com.welvazo.baseilertu.AppDriver.prefs;
import static com.welvazo.baseilertu.AppDriver.screen;
import static com.welvazo.baseilertu.AppDriver.settle;
import static com.welvazo.baseilertu.AppDriver.texts;
import static com.welvazo.baseilertu.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.kentwinder.cropimage.CropImage;
import com.welvazo.baseilertu.activity.AddFriend;
import com.welvazo.baseilertu.activity.AddGroup;
import com.welvazo.baseilertu.activity.JoinGroup;
import com.welvazo.baseilertu.activity.LertDetails;
import com.welvazo.baseilertu.activity.Lerts;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.push.PushService;
import com.welvazo.baseilertu.tab.TabU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Part C: send a lert, the lerts received, lert details and the new-lert push. */
@RunWith(RobolectricTestRunner.class)
public class LertJobsTest {
    /**
     * The GPS fix setUp gives every test; marker positions and the directions URL are checked
     * against these exact values.
     */
    private static final double LAT = 13.7563, LNG = 100.5018;
    /**
     * Raised by email() and also built into the sender's family name and the notes, so texts made
     * in one JVM are told apart from each other.
     */
    private static int counter;
    /** A sender and her friend (e-mails, names) and their group, made once per JVM through the app. */
    private static String[] pair, names;
    /**
     * The group name is "Crew" plus the friend's family name, so it varies between runs.
     */
    private static String group;
    /**
     * Set once a lert from pair[0] to pair[1] has gone out in this JVM, so ensureLertToFriend can
     * skip sending another.
     */
    private static boolean lertSent;

    /**
     * The order matters: the backend must run before the device reset, whose first step waits for
     * the previous test's requests to finish.
     */
    @Before
    public void setUp() throws Exception {
        // Only the first call starts a server and sets the proxy properties; later calls do
        // nothing.
        AppDriver.startBackend();
        AppDriver.setUpDevice();
        // Each test starts on a phone with a fix; tests that need no telephony or no fix change
        // this after setUp.
        phone(true);
        setFix(LAT, LNG);
        // A device has been up for a while: the send button's 1 s debounce counts from boot.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    /**
     * The sender attaches a camera photo to a lert for the friend, then a gallery photo to a lert
     * for the group; the friend then sees both, newest first, in her lerts tab.
     */
    @Test
    public void sendLertToAFriendAndAGroupShowsInTheirLertTab() throws Exception {
        befriend();
        MainTab main = signIn(pair[0]);
        // Tab index 2 is the lert form; the first marker on its map is the user's own position.
        Marker me = map(tab(main, 2).getChildFragmentManager().findFragmentById(R.id.map)).getMarkers().get(0);
        assertEquals("You are here", me.getTitle());
        assertEquals(LAT, me.getPosition().latitude, 1e-9);

        // The counter keeps the note distinct when several lerts exist for the same accounts, so
        // the contains checks find this run's lert.
        String note = "Flooded road near the pier " + counter;
        type(main, R.id.lert_txtMessage, note);
        attachPhoto(main, true);
        pick(main, R.id.lert_friends, names[1]);
        send(main);
        assertEquals("the form is reset", "", text(main, R.id.lert_txtMessage));
        // After a successful send the picked friend's chip is gone from the form, as well as the
        // message.
        assertFalse(screen(main).contains(names[1]));
        type(main, R.id.lert_txtMessage, "Group " + note);
        attachPhoto(main, false);
        pick(main, R.id.lert_groups, group);
        send(main);
        lertSent = true;

        // signIn clears the preferences and signs the friend in on the same device.
        MainTab friend = signIn(pair[1]);
        ListView list = tab(friend, 3).getView().findViewById(R.id.lv_lerts);
        // The group lert went out last, so once it appears it is row 0; the friend lert is the
        // next item.
        assertTrue(idleUntil(() -> texts(list).contains("Group " + note), 10000));
        List<String> top = texts(row(list, 0));
        assertTrue(top.toString(), top.containsAll(Arrays.asList(names[0], "Wait for Response >")));
        assertEquals("the photos went along", View.VISIBLE, row(list, 0).findViewById(R.id.lert_image).getVisibility());
        // Positions count headers, so header count plus one is the second data item: here the
        // friend lert, sent first.
        LertMessage second = (LertMessage) list.getItemAtPosition(list.getHeaderViewsCount() + 1);
        assertEquals(note, second.getNote());
        assertFalse(second.getLertImageUrl().isEmpty());
        // Tapping the photo starts LertDetails carrying the tapped lert, which assertOpens checks
        // by its note.
        row(list, 0).findViewById(R.id.lert_image).performClick();
        assertOpens(friend, "Group " + note);
    }

    /**
     * With no fix the form warns and shows no marker; a 500-character note is refused, a
     * 499-character one is sent, and a second tap within a second of the first is ignored.
     */
    @Test
    public void sendRulesNoFixTooLongAndDoubleTap() throws Exception {
        // A null last-known location means the screen gets no fix at all.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainTab main = newUser(email("cat"), "Cat", "Alone");
        Fragment lert = tab(main, 2);
        assertEquals("No GPS signal", ShadowToast.getTextOfLatestToast());
        // map() waits up to a second for markers but still returns the map if none come, so this
        // check can see the empty list.
        assertTrue(map(lert.getChildFragmentManager().findFragmentById(R.id.map)).getMarkers().isEmpty());

        // A string of 500 NUL characters with each one replaced by 'x', giving 500 x's.
        String tooLong = new String(new char[500]).replace('\0', 'x');
        type(main, R.id.lert_txtMessage, tooLong);
        main.findViewById(R.id.getLert).performClick();
        // settle, not send, because no success dialog is expected; the refusal leaves the typed
        // text in place.
        settle(1500);
        assertEquals(Arrays.asList("Sending lert...", "OK"), dialog());
        assertEquals("nothing is sent", 0, successes());
        assertEquals(tooLong, text(main, R.id.lert_txtMessage));

        // 499 characters go through, so the success count becomes 1.
        type(main, R.id.lert_txtMessage, tooLong.substring(1));
        send(main);
        type(main, R.id.lert_txtMessage, "twice");
        // The 2 s jump puts this tap past the debounce of the earlier send; the next tap, 0.5 s
        // later, falls inside it, so the count goes from 1 to 2, not 3.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        main.findViewById(R.id.getLert).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        main.findViewById(R.id.getLert).performClick();
        settle(2000);
        assertEquals("a second tap within a second is dropped", 2, successes());
    }

    /**
     * Eight groups give the picker enough rows that scrolling to its end takes the first row off
     * screen and its view is reused.
     */
    @Test
    public void aBoxTickedInThePickerStaysTickedWhenItsRowIsScrolledAwayAndBack() {
        MainTab main = newUser(email("gil"), "Gil", "Groups");
        for (int i = 0; i < 8; i++) {
            AddGroup add = launch(AddGroup.class);
            type(add, R.id.addgroup_txtGroupId, "Team" + i + "x" + counter);
            // The click handler is called directly; the activity finishes once the group is made,
            // which the wait below detects.
            add.addGroup(null);
            assertTrue(idleUntil(add::isFinishing, 10000));
        }
        tab(main, 2);
        main.findViewById(R.id.lert_groups).performClick();
        // The picker dialog opened by the groups field holds the rows; they are filled once its
        // data arrives.
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_items);
        assertTrue(idleUntil(() -> rows.getChildCount() > 0, 3000));
        rows.getChildAt(0).findViewById(R.id.items_cb).performClick();
        scrollToEnd(rows);
        rows.setSelection(0);
        // Running the looper for 100 ms lets the list lay out again after setSelection, so
        // getChildAt(0) is the view now showing the first row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("the tick survives the row's reuse", ((CheckBox) rows.getChildAt(0).findViewById(R.id.items_cb)).isChecked());
    }

    /**
     * An empty lerts tab and an empty Lerts screen show "No lert yet" with no footer; 21 lerts
     * then fill a first page of 20 plus a second page, and the row actions are checked.
     */
    @Test
    public void lertsReceivedPageWithFooterNoLertHeaderAndRowActions() throws Exception {
        befriend();
        MainTab main = signIn(pair[0]);
        View mine = tab(main, 3).getView();
        assertTrue(idleUntil(() -> texts(mine).contains("No lert yet"), 10000));
        // The Lerts screen reached from the chat with the friend shows only lerts exchanged with
        // her, of which there are none yet.
        Lerts none = lertsFromChat(main, names[1]);
        assertTrue(idleUntil(() -> screen(none).contains("No lert yet"), 10000));
        assertEquals(0, ((ListView) none.findViewById(R.id.lv_lerts)).getFooterViewsCount());

        tab(main, 2);
        // 21 is one more than the page size of 20 checked further down, so exactly one more page
        // exists.
        for (int i = 0; i < 21; i++) {
            pick(main, R.id.lert_friends, names[1]);
            type(main, R.id.lert_txtMessage, "Page lert " + i);
            send(main);
        }
        lertSent = true;

        MainTab friend = signIn(pair[1]);
        ListView tabList = tab(friend, 3).getView().findViewById(R.id.lv_lerts);
        assertTrue(idleUntil(() -> texts(tabList).contains("Page lert 20"), 10000));
        // The call icon dials the mobile number AppDriver.signUp types for every user.
        row(tabList, 0).findViewById(R.id.lert_icon_call).performClick();
        assertStarted(friend, Intent.ACTION_CALL, "tel:0812345678");
        // Without telephony the same tap shows a dialog and starts nothing.
        phone(false);
        row(tabList, 0).findViewById(R.id.lert_icon_call).performClick();
        assertEquals(Arrays.asList("This device cannot make phone calls.", "OK"), dialog());
        assertNull(shadowOf(friend).getNextStartedActivity());
        row(tabList, 0).findViewById(R.id.lert_like_comment_info).performClick();
        assertOpens(friend, "Page lert 20");
        // Keep the real proxy port to put back once the failed load is seen.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the connection drops while the next page loads
        scrollToEnd(tabList);
        // The loading text leaving the list marks the failed page load as finished; the list keeps
        // its first page.
        assertTrue(idleUntil(() -> !texts(tabList).contains(app().getString(R.string.loading)), 10000));
        settle(500);
        System.setProperty("http.proxyPort", port);
        // Scrolling to the end again retries the page that failed.
        scrollToEnd(tabList);
        assertTrue("back online, the next scroll loads it", idleUntil(() -> count(tabList) > 20, 10000));

        // From the friend's side, the chat's Lerts screen lists the 21 lerts from the sender,
        // first 20, then the rest.
        Lerts lerts = lertsFromChat(friend, names[0]);
        ListView list = lerts.findViewById(R.id.lv_lerts);
        assertTrue(idleUntil(() -> count(list) == 20, 10000));
        // While more pages remain the list keeps one footer; after the last page it has none.
        assertEquals("more pages: the loading footer stays", 1, list.getFooterViewsCount());
        scrollToEnd(list);
        assertTrue(idleUntil(() -> count(list) > 20, 10000));
        assertEquals("the last page: no footer", 0, list.getFooterViewsCount());
        assertFalse(screen(lerts).contains("No lert yet"));
    }

    /**
     * The friend opens the newest lert from her tab; details show the sender, time, note and a
     * marker at the sender's fix, and the buttons start call, mail and directions intents.
     */
    @Test
    public void lertDetailsShowHeaderMarkerAndStartCallMailDirections() throws Exception {
        ensureLertToFriend();
        // The friend's fix differs from the sender's, so the directions URL holds two different
        // points; 13.80 prints as 13.8.
        setFix(13.80, 100.55);
        MainTab friend = signIn(pair[1]);
        ListView list = tab(friend, 3).getView().findViewById(R.id.lv_lerts);
        assertTrue(idleUntil(() -> list.getChildCount() > 1, 10000));
        // The item right after the headers is the newest lert, whose fields the details screen
        // must show.
        LertMessage newest = (LertMessage) list.getItemAtPosition(list.getHeaderViewsCount());
        row(list, 0).findViewById(R.id.lert_like_comment_info).performClick();
        LertDetails details = followTo(LertDetails.class, 5000);
        List<String> screen = screen(details);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Lerts", names[0], newest.getSharedDatetime(), newest.getNote())));

        Marker sender = map(details.getSupportFragmentManager().findFragmentById(R.id.map)).getMarkers().get(0);
        assertEquals(names[0], sender.getTitle());
        assertEquals(LAT, sender.getPosition().latitude, 1e-9);
        assertEquals(LNG, sender.getPosition().longitude, 1e-9);

        click(details, "Call");
        assertStarted(details, Intent.ACTION_CALL, "tel:0812345678");
        click(details, "E-mail");
        // The E-mail button starts an intent that wraps the send intent in EXTRA_INTENT; the
        // recipient is the sender's address.
        Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{pair[0]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(details, "Directions");
        assertStarted(details, Intent.ACTION_VIEW, "https://maps.google.com/maps?saddr=13.8,100.55&daddr=" + LAT + "," + LNG);
    }

    /**
     * Two pushes for the same lert raise the unread count to 2; opening the tapped notification
     * loads the lert, shows its details and lowers the count to 1.
     */
    @Test
    public void newLertPushNotifiesAndItsTapOpensTheLert() throws Exception {
        ensureLertToFriend();
        MainTab friend = signIn(pair[1]);
        ListView list = tab(friend, 3).getView().findViewById(R.id.lv_lerts);
        assertTrue(idleUntil(() -> list.getChildCount() > 1, 10000));
        LertMessage newest = (LertMessage) list.getItemAtPosition(list.getHeaderViewsCount());

        // The notification's tap intent from the first push; both pushes add to the count.
        Intent tap = push(newest.getId());
        push(newest.getId());
        assertEquals(2, prefs().getInt("pref_noti_lert", 0));
        // The tap intent names MainTab, so it is handed to the running MainTab as a new intent.
        friend.onNewIntent(tap);
        LertDetails details = followTo(LertDetails.class, 10000);
        assertNotNull("lerts-get opens the lert", details);
        assertTrue(screen(details).contains(newest.getNote()));
        assertEquals("opening it counts one down", 1, prefs().getInt("pref_noti_lert", 0));
    }

    /**
     * A push for an id the server does not know still counts as one unread push; opening it shows
     * the server's error and starts nothing.
     */
    @Test
    public void pushForAnUnknownLertShowsTheServersError() {
        MainTab main = newUser(email("dan"), "Dan", "Nobody");
        main.onNewIntent(push("999999999"));
        assertTrue(idleUntil(() -> dialog().contains("This lert was not found."), 10000));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, prefs().getInt("pref_noti_lert", 0));
    }

    /** A lert as another flavour's server sends it (JSON note, replies), read the way the app reads one. */
    @Test
    public void lertDetailsShowAJsonNoteItsNumberTheRepliesAndNoRouteWithoutAFix() throws Exception {
        // No fix, so Directions has no start point.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        newUser(email("eve"), "Eve", "Reader");
        // One lert as XML with a JSON note, a sender with her own phone, a location and two
        // replies.
        String xml = "<lert id=\"7\"><note>{\"lert_by\":\"Joe\",\"lert_type\":\"Fire\",\"lert_detail\":\"Smoke\",\"tel\":\"021234567\"}</note>"
                + "<note_type>JSON</note_type><shareDateTime>2024-06-01 10:20:30.000</shareDateTime>"
                + "<user id=\"3\"><given>Gus</given><family>Guide</family><phone>0899999999</phone></user>"
                + "<location><latitude>7.88</latitude><longitude>98.39</longitude></location>"
                + "<reply><replyDateTime>2024-06-01 10:25</replyDateTime><replyStatus>Request</replyStatus><replyBy>Desk</replyBy></reply>"
                + "<reply><replyDateTime>2024-06-01 10:40</replyDateTime><replyStatus>At the Scene</replyStatus><replyBy>Unit 5</replyBy></reply></lert>";
        // LertMessage is built from the parsed root element.
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // Writing the Intent to a Parcel and reading it back makes LertDetails receive the extra
        // through LertMessage's parcel code, not the same object.
        Parcel crossing = Parcel.obtain(); // the Intent crosses to the started activity as a device does it
        new Intent(app(), LertDetails.class).putExtra("lert", new LertMessage(e)).writeToParcel(crossing, 0);
        crossing.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(crossing);
        // Without this class loader the unparceled extras could not rebuild the LertMessage.
        received.setExtrasClassLoader(LertMessage.class.getClassLoader());
        LertDetails details = launch(LertDetails.class, received);
        settle(300);
        // The sender's given and family names join with a space, the time is cut to the minute,
        // and the JSON note is shown as four labelled lines: by, phone, type and detail.
        assertTrue(screen(details).containsAll(Arrays.asList("Gus Guide", "2024-06-01 10:20",
                "ชื่อผู้แจ้ง : Joe\nเบอร์ติดต่อ : 021234567\nประเภท : Fire\nรายละเอียด : Smoke\n")));
        // The replies sit lower in the details list; scrolling makes their rows laid out and
        // visible.
        scrollToEnd(details.findViewById(R.id.lv_lert_details));
        assertTrue(screen(details).containsAll(Arrays.asList("Desk", "Status changed to Request",
                "Unit 5", "Status changed to At the Scene", "2024-06-01 10:40")));

        click(details, "Call");
        // The note's tel is dialled, not the sender's own phone number.
        assertStarted(details, Intent.ACTION_CALL, "tel:021234567"); // the note's number wins
        click(details, "Directions");
        assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());

        // With location permissions denied the screen is launched again from the same received
        // Intent; the toast is reset first, so the check sees a new one.
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        details = launch(LertDetails.class, received); // no location permission: the map never comes
        ShadowToast.reset();
        click(details, "Directions");
        assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers: what a user (or another app) does to get there ----

    /** A phone, or a device without telephony. */
    private static void phone(boolean telephony) {
        // Sets whether the package manager reports telephony, which the call actions check.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
    }

    /**
     * Gives GPS a fresh, accurate last-known fix and turns the provider on.
     */
    private static void setFix(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static String email(String who) {
        // The counter makes addresses unique within a JVM and the nanoTime part makes them differ
        // between runs.
        return who + (++counter) + "x" + (System.nanoTime() % 1000000) + "@mail.test";
    }

    /** A new user on a fresh install: Splash syncs the wording and opens SignIn, from where she signs up. */
    private static MainTab newUser(String email, String first, String last) {
        // Splash moves on to SignIn on its own; AppDriver.signUp then opens SignUp directly.
        launch(Splash.class);
        assertNotNull(followTo(SignIn.class, 15000));
        MainTab main = AppDriver.signUp(email, first, last);
        assertNotNull("sign-up opens MainTab", main);
        return main;
    }

    /** Another user on this device: the preferences are gone as after a sign-out, and she signs in. */
    private static MainTab signIn(String email) {
        // commit, not apply, so the preferences are cleared before Splash reads them.
        prefs().edit().clear().commit();
        launch(Splash.class);
        SignIn signIn = followTo(SignIn.class, 15000);
        type(signIn, R.id.signin_txtUsername, email);
        type(signIn, R.id.signin_txtPassword, AppDriver.PASSWORD);
        // The sign-in click handler is called directly with no view.
        signIn.signIn(null);
        MainTab main = followTo(MainTab.class, 20000);
        assertNotNull("sign-in opens MainTab", main);
        return main;
    }

    /**
     * Selecting the tab swaps the fragment in realtabcontent; 200 ms of looper time lets the swap
     * and its first requests run before the fragment is read.
     */
    private static Fragment tab(MainTab main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        settle(200);
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The map stand-in behind a map fragment, once the markers the screen puts there are in. */
    private static GoogleMap map(Fragment mapFragment) throws Exception {
        // The GoogleMap is read from SupportMapFragment's private field so its markers can be
        // checked.
        Field field = SupportMapFragment.class.getDeclaredField("map");
        field.setAccessible(true);
        GoogleMap map = (GoogleMap) field.get(mapFragment);
        idleUntil(() -> !map.getMarkers().isEmpty(), 1000);
        return map;
    }

    /** Ticks the row with the name in the friends or groups dialog and confirms; its chip shows. */
    private static void pick(MainTab main, int layout, String name) {
        // The field opens the picker dialog; its rows fill in once their data is loaded.
        main.findViewById(layout).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(R.id.dialog_items);
        assertTrue(idleUntil(() -> texts(rows).contains(name), 3000));
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only the rows now laid out are searched; each one that shows the name is clicked,
            // with its position passed as the id too.
            if (texts(rows.getChildAt(i)).contains(name)) rows.performItemClick(rows.getChildAt(i), i, i);
        }
        // The positive button confirms the picks and the chosen name shows on the form.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen(main).contains(name));
    }

    private static void send(MainTab main) {
        // Counting before the tap lets the wait spot the one new success dialog even when earlier
        // ones are still listed.
        int before = successes();
        // The clock jumps past the 1 s debounce since the last tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        main.findViewById(R.id.getLert).performClick();
        assertTrue(idleUntil(() -> successes() > before, 10000));
    }

    /**
     * Counts shown alert dialogs whose message is the success text; the number only grows, so
     * callers compare it with an earlier value.
     */
    private static int successes() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Your lert has been sent.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        }
        return n;
    }

    /**
     * befriend runs first so pair and names are set even when no lert has been sent yet.
     */
    private static void ensureLertToFriend() {
        befriend();
        if (lertSent) return;
        MainTab main = signIn(pair[0]);
        tab(main, 2);
        pick(main, R.id.lert_friends, names[1]);
        type(main, R.id.lert_txtMessage, "Lost my passport at the market");
        send(main);
        lertSent = true;
    }

    /** From the friends tab into the chat with someone, then to its Lerts screen. */
    private static Lerts lertsFromChat(MainTab main, String name) {
        // Tab index 1 is the friends list; clicking the row with the name opens the chat, and its
        // Lerts button opens the Lerts screen.
        tab(main, 1);
        ExpandableListView friends = main.findViewById(R.id.lv_friends);
        idleUntil(() -> texts(friends).contains(name), 3000);
        for (int i = 0; i < friends.getChildCount(); i++) {
            View v = friends.getChildAt(i);
            if (texts(v).contains(name)) friends.performItemClick(v, friends.getPositionForView(v), 0);
        }
        Chat chat = followTo(Chat.class, 5000);
        click(chat, "Lerts");
        return followTo(Lerts.class, 5000);
    }

    /** The user scrolls to the last row; the next frame lays the list out. */
    private static void scrollToEnd(ListView list) {
        // Example: one header, 20 rows and a footer give 22 positions; 22 - 1 - 1 selects position
        // 20, the last row.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount()); // a footer is not selectable
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertStarted(Activity from, String action, String data) {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next one
        // started.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    private static void assertOpens(Activity from, String note) {
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(LertDetails.class.getName(), open.getComponent().getClassName());
        // The extra must be a LertMessage whose note matches the lert that was tapped.
        assertEquals(note, open.<LertMessage>getParcelableExtra("lert").getNote());
    }

    private static View row(ListView list, int i) {
        // Headers come first among the laid-out children, so i counts data rows from 0.
        return list.getChildAt(list.getHeaderViewsCount() + i);
    }

    private static int count(ListView list) {
        // The wrapped adapter's count leaves out headers and footers, giving just the lerts loaded
        // so far.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, String label) {
        View button = find(a.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        idle();
    }

    private static View find(View v, String label) {
        // Depth first: the first shown Button whose text is exactly the label wins.
        if (v instanceof Button && label.contentEquals(((Button) v).getText()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The push server's part: a new_lert push with the data of protocol.md section 5; returns its tap. */
    private static Intent push(String lertId) {
        // type, a JSON lert holding only its id, and a JSON user whose given and family names make
        // up the notification text.
        Map<String, String> data = new HashMap<>();
        data.put("type", "new_lert");
        data.put("lert", "{\"lert_id\":\"" + lertId + "\"}");
        data.put("user", "{\"given\":\"Ann\",\"family\":\"Sender\"}");
        // The service is built by Robolectric and the message is handed to it directly.
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PushService.NOTIFICATION_ID);
        assertEquals("New lert: Ann Sender", String.valueOf(shadowOf(n).getContentText()));
        // The PendingIntent's saved intent is what a tap on the notification would deliver.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainTab.class.getName(), tap.getComponent().getClassName());
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        return tap;
    }

    /** The camera (or gallery) hands a picture back, then CropImage runs on it. */
    private static void attachPhoto(MainTab main, boolean camera) throws Exception {
        // The image-options dialog lists camera at 0 and gallery at 1.
        main.findViewById(R.id.lert_imageOptions).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, camera ? 0 : 1, 0);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        // A 40 by 30 solid-colour picture compressed to JPEG at quality 90 is the photo both paths
        // hand back.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Intent result = null;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
            Uri target = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera path writes the JPEG to the file named by EXTRA_OUTPUT, under the ilertu
            // folder of the external files dir, and returns no data.
            try (FileOutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(""), "ilertu/" + target.getLastPathSegment()))) {
                jpeg.writeTo(out);
            }
        } else {
            assertEquals(Intent.ACTION_PICK, asked.getAction());
            Uri picked = Uri.parse("content://media/external/images/media/7");
            // The gallery path returns a content URI whose stream the resolver serves as the JPEG.
            shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
            result = new Intent().setData(picked);
        }
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
        // The result starts CropImage for a result; it is run for real and its result code is
        // passed back.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        idle();
    }

    /** The sender asks through AddFriend and makes a group; her friend accepts in TabU and joins it. */
    private static void befriend() {
        // Runs once per JVM; later calls reuse the accounts and group.
        if (pair != null) return;
        // The family name carries a nanoTime suffix so the AddFriend search matches this run's
        // friend.
        String a = email("ann"), b = email("bea"), family = "Friend" + (System.nanoTime() % 100000);
        group = "Crew" + family;
        // The friend signs up first so that the sender can find her; clearing the preferences
        // signs her out before the sender signs up.
        newUser(b, "Bea", family);
        prefs().edit().clear().commit();
        newUser(a, "Ann", "Sender" + counter);

        AddFriend add = launch(AddFriend.class);
        type(add, R.id.addfriend_search, family);
        // Enter on the search field runs the search.
        add.findViewById(R.id.addfriend_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView found = add.findViewById(R.id.lv_users);
        assertTrue(idleUntil(() -> texts(found).contains("Bea " + family), 10000));
        found.getChildAt(0).findViewById(R.id.users_btnAdd).performClick();
        // The found row leaves the list once the request has been sent.
        assertTrue(idleUntil(() -> !texts(found).contains("Bea " + family), 10000));
        AddGroup newGroup = launch(AddGroup.class);
        type(newGroup, R.id.addgroup_txtGroupId, group);
        newGroup.addGroup(null);
        assertTrue(idleUntil(newGroup::isFinishing, 10000));

        MainTab friend = signIn(b);
        TabU u = (TabU) tab(friend, 1);
        DataManager store = new DataManager(friend);
        // The friend answers the first pending request; the dialog's first item accepts it, as the
        // wait for a friend confirms.
        u.handleRequest(store.getUsers(User.UserType.Request, "").get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> !store.getUsers(User.UserType.Friend, "").isEmpty(), 10000));
        JoinGroup join = launch(JoinGroup.class);
        type(join, R.id.joingroup_txtGroupId, group);
        join.joinGroup(null);
        assertTrue(idleUntil(join::isFinishing, 10000));
        // pair and names are set only at the end, so a failed run leaves pair null and the next
        // call starts over.
        pair = new String[]{a, b};
        names = new String[]{"Ann Sender" + counter, "Bea " + family};
    }
}
