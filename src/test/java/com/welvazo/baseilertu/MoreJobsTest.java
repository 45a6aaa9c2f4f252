/*
 * Robolectric tests that drive the app's More tab and the screens it leads to: the profile menu,
 * the other-apps grid, settings, notification toggles, the language picker and the emergency call
 * screens. setUp starts the backend through AppDriver, prepares the device and reports telephony
 * support. Most tests then run Splash, SignIn and a UI sign-up into MainTab before touching the
 * screen under test. Where a tap leads is read from Robolectric's queue of started activities, and
 * dialogs are read from the latest AlertDialog shadow. That queue persists between steps, so each
 * started intent must be consumed (next() or drain()) before the next check, or an assertion reads
 * a stale intent.
 */
package com.welvazo.baseilertu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.welvazo.baseilertu.activity.Call;
import com.welvazo.baseilertu.activity.ChangePassword;
import com.welvazo.baseilertu.activity.EditProfile;
import com.welvazo.baseilertu.activity.LanguageActivity;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.NotificationSettings;
import com.welvazo.baseilertu.activity.Settings;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.entity.LanguageHelper;
import com.welvazo.baseilertu.push.PushService;
import com.welvazo.baseilertu.tab.TabCall;
import com.welvazo.baseilertu.tab.TabMore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Part E: the More tab, settings, notification settings, the language picker and the emergency calls. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        AppDriver.setUpDevice();
        // Telephony is reported as present so a confirmed call goes on to start ACTION_CALL;
        // callRulesCancelCleanNumberNoTelephonyAndNoPermission switches it off later to reach the
        // "cannot make phone calls" branch.
        shadowOf(AppDriver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** From the launcher: Splash syncs the wording and opens SignIn. */
    private static void toSignIn() {
        AppDriver.launch(Splash.class);
        // followTo waits up to 15000 ms for Splash to finish its wording sync and start SignIn;
        // null there fails the test.
        assertNotNull(AppDriver.followTo(SignIn.class, 15000));
    }

    /** Then a new user signs up into MainTab. */
    private static MainTab signedIn() {
        toSignIn();
        // System.nanoTime() makes each e-mail unique, so repeated sign-ups against the same
        // backend do not hit an existing account.
        MainTab main = AppDriver.signUp("more" + System.nanoTime() + "@example.org", "Mo", "Re");
        assertNotNull(main);
        // Empties the started-activity queue after sign-up, so the next next() sees only what the
        // test itself triggers.
        drain();
        return main;
    }

    private static TabMore moreTab(MainTab main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        AppDriver.settle(50);
        return (TabMore) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static Intent next() {
        // Letting posted work run for 50 ms first gives a click's startActivity time to land in
        // the queue; this returns null when nothing was started.
        AppDriver.settle(50);
        return shadowOf(AppDriver.app()).getNextStartedActivity();
    }

    private static void drain() {
        while (shadowOf(AppDriver.app()).getNextStartedActivity() != null) ;
    }

    private static String target(Intent i) {
        return i.getComponent() == null ? i.getAction() + " " + i.getData() : i.getComponent().getClassName();
    }

    private static AlertDialog shownDialog() {
        AppDriver.settle(50);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns a dialog after it is dismissed, so the isShowing
        // check is what lets "no dialog" assertions pass after Cancel.
        return d != null && d.isShowing() ? d : null;
    }

    private static void click(ViewGroup grid, String label) {
        // Clicks the first child whose texts contain the label, so a label that is a substring of
        // another, such as "Police" inside "Tourist Police", is matched only by exact entries in
        // AppDriver.texts.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.texts(grid.getChildAt(i)).contains(label)) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        // Lists every text in the grid, so a missing label shows what was actually on screen.
        throw new AssertionError(label + " not in " + AppDriver.texts(grid));
    }

    /** Taps the number, confirms the dialog and reads the call that goes out. */
    private static void confirmAndCall(GridView grid, String name, String tel) {
        click(grid, name);
        // Dialog texts come in the order title, negative button, positive button.
        assertEquals(Arrays.asList("Call " + name, "Cancel", "Call"), AppDriver.dialog());
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // If nothing was started, dial is null and the next line throws a NullPointerException
        // instead of a clean assertion failure.
        Intent dial = next();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + tel, dial.getDataString());
    }

    /** Without CALL_PHONE, a tap asks for it and shows no dialog. */
    private static void asksForCallPhone(Activity screen, GridView grid) {
        // With the permission denied, the tap must request it instead of opening the confirm
        // dialog.
        shadowOf(AppDriver.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        click(grid, "Fire");
        assertNull("no dialog without CALL_PHONE", shownDialog());
        // The request must contain exactly one permission, CALL_PHONE.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void moreTabOpensProfileMenuSettingsAndCalls() {
        MainTab main = signedIn();
        moreTab(main);
        List<String> screen = AppDriver.screen(main);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("More", "Profile", "Settings", "Call", "ClaimDi")));
        // The policy row exists in the layout but is GONE, so it is left out of AppDriver.screen's
        // list above.
        assertEquals("this build hides the policy row", View.GONE, main.findViewById(R.id.policy).getVisibility());

        main.findViewById(R.id.profile).performClick();
        AppDriver.settle(50);
        assertEquals(Arrays.asList("Profile", "Edit Profile", "Change Password", "Sign Out", "Cancel"), AppDriver.dialog());
        // Menu items are indexed as listed: 0 Edit Profile, 1 Change Password, 2 Sign Out, 3
        // Cancel; Sign Out is skipped here.
        shadowOf(shownDialog()).clickOnItem(0);
        assertEquals(EditProfile.class.getName(), target(next()));
        main.findViewById(R.id.profile).performClick();
        shadowOf(shownDialog()).clickOnItem(1);
        assertEquals(ChangePassword.class.getName(), target(next()));
        main.findViewById(R.id.profile).performClick();
        shadowOf(shownDialog()).clickOnItem(3);
        assertNull("cancel only closes the menu", shownDialog());
        // Cancel started nothing: the queue is empty.
        assertNull(next());

        main.findViewById(R.id.setting).performClick();
        assertEquals(Settings.class.getName(), target(next()));
        main.findViewById(R.id.icall).performClick();
        assertEquals(Call.class.getName(), target(next()));
        click((ViewGroup) main.findViewById(R.id.gv_more), "ClaimDi");
        // No store app or the app itself is installed on the test device, so the tile opens the
        // market: store link.
        assertEquals("android.intent.action.VIEW market://details?id=anywaretogo.claimdiconsumer", target(next()));
    }

    @Test
    public void otherAppsGridStartsEachAppOrItsStorePage() {
        // Label and package pairs are in grid order; the loop checks the adapter position, the
        // label and the store link for each.
        String[][] apps = {{"ClaimDi", "anywaretogo.claimdiconsumer"}, {"Police iLertU", "com.welvazo.policeilu"},
                {"Aunjai", "com.welvazo.aunjaiilu"}, {"BES", "com.welvazo.besilu"}, {"Thai", "com.welvazo.thaiilertu"},
                {"Thai Smile", "com.welvazo.thaismileilertu"}, {"SBPAC", "com.welvazo.sbpachomeilu"},
                {"Hat Yai", "com.welvazo.hatyaiilu"}, {"Kru Aunjai", "com.welvazo.kruaunjaiilu"},
                {"Highway", "com.welvazo.highwayilu"}};
        MainTab main = signedIn();
        moreTab(main);
        RecyclerView grid = main.findViewById(R.id.gv_more);
        assertEquals(apps.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < apps.length; i++) {
            // findViewHolderForAdapterPosition returns null for rows not laid out, so each row is
            // scrolled into view and settled first.
            grid.scrollToPosition(i);
            AppDriver.settle(50);
            View row = grid.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(apps[i][0], AppDriver.texts(row).get(0));
            row.performClick();
            // The label is the assertion message, so a failure names the tile.
            assertEquals(apps[i][0], "android.intent.action.VIEW market://details?id=" + apps[i][1], target(next()));
        }

        // An installed app is launched itself.
        PackageManager pm = AppDriver.app().getPackageManager();
        ComponentName bes = new ComponentName("com.welvazo.besilu", "com.welvazo.besilu.Main");
        // Adding an activity with a MAIN/LAUNCHER filter for the package makes a launch intent for
        // it resolvable, so the BES tile starts that activity instead of the store page.
        shadowOf(pm).addActivityIfNotPresent(bes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(bes, launcher);
        grid.scrollToPosition(3);
        AppDriver.settle(50);
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(bes.getClassName(), target(next()));

        // Without a store app the store's web page opens.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Web");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(pm).addIntentFilterForActivity(browser, web);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves. The market: link has no handler here, so the http store page, matched
        // by the browser filter above, is what gets started.
        shadowOf(AppDriver.app()).checkActivities(true);
        grid.scrollToPosition(0);
        AppDriver.settle(50);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=anywaretogo.claimdiconsumer",
                target(next()));
    }

    @Test
    public void settingsLanguageSpinnerRestartsFromSplashInTheOtherLanguage() {
        MainTab main = signedIn();
        // The Settings row of the More tab opens the Settings activity.
        moreTab(main).getView().findViewById(R.id.setting).performClick();
        Settings settings = (Settings) AppDriver.follow(5000);
        // The spinner opens on English, the language the app started in.
        assertTrue(AppDriver.screen(settings).containsAll(Arrays.asList("Settings", "Language", "English", "Notifications")));
        Spinner spinner = settings.findViewById(R.id.chooseLanguage);
        assertNull("opening on the current language restarts nothing", next());
        assertFalse(settings.isFinishing());

        ((ListView) settings.findViewById(R.id.lv_settings)).getChildAt(0).performClick();
        assertEquals(NotificationSettings.class.getName(), target(next()));

        // Position 0 of the spinner is the Thai entry: after selecting it the stored default
        // language reads "TH".
        spinner.setSelection(0);
        Intent restart = next();
        assertEquals(Splash.class.getName(), target(restart));
        // The flags must be exactly NEW_TASK|CLEAR_TASK, so the old task is dropped and Splash
        // starts alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(settings.isFinishing());
        assertEquals("TH", LanguageHelper.getInstance(settings).getDefaultLanguage());

        // Relaunching with the restart intent plays what the system would do; the signed-in user
        // is still stored, so Splash goes on to MainTab.
        AppDriver.launch(Splash.class, restart);
        MainTab thai = AppDriver.followTo(MainTab.class, 15000);
        assertNotNull("Splash runs the login sync for the stored user", thai);
        moreTab(thai);
        List<String> screen = AppDriver.screen(thai);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("เพิ่มเติม", "ข้อมูลส่วนตัว", "ตั้งค่า", "โทร", "อุ่นใจ")));
    }

    @Test
    public void notificationTogglesAreShownAndKept() {
        // No user signs in: Settings and NotificationSettings are launched directly after the
        // wording sync.
        toSignIn();
        Settings settings = AppDriver.launch(Settings.class);
        ((ListView) settings.findViewById(R.id.lv_settings)).getChildAt(0).performClick();
        NotificationSettings noti = (NotificationSettings) AppDriver.follow(3000);
        assertTrue(AppDriver.screen(noti).containsAll(Arrays.asList("Notifications", "Sound", "Vibrate", "LED light")));
        int[] checks = {R.id.noti_sound_selected, R.id.noti_vibrate_selected, R.id.noti_led_selected};
        // With nothing stored yet, all three check marks start visible.
        for (int id : checks) assertEquals("all on at first", View.VISIBLE, noti.findViewById(id).getVisibility());

        // Sound is turned off, LED is toggled off and back on, and vibrate is turned off.
        noti.findViewById(R.id.noti_sound).performClick();
        noti.findViewById(R.id.noti_led).performClick();
        noti.findViewById(R.id.noti_led).performClick();
        noti.findViewById(R.id.noti_vibrate).performClick();
        assertEquals(View.INVISIBLE, noti.findViewById(R.id.noti_sound_selected).getVisibility());
        assertEquals(View.VISIBLE, noti.findViewById(R.id.noti_led_selected).getVisibility());

        SharedPreferences prefs = AppDriver.prefs();
        // Each default given to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the assertion.
        assertFalse(prefs.getBoolean("pref_notification_sound", true));
        assertFalse(prefs.getBoolean("pref_notification_vibrate", true));
        assertTrue(prefs.getBoolean("pref_notification_led", false));

        // A fresh instance reads the toggles back from the stored preferences, not from the first
        // screen's state.
        NotificationSettings again = AppDriver.launch(NotificationSettings.class);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.noti_sound_selected).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.noti_vibrate_selected).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.noti_led_selected).getVisibility());

        Map<String, String> push = new HashMap<>();
        // A new_lert push carries the lert and the sender as JSON strings; the notification text
        // is built from the sender's given and family names.
        push.put("type", "new_lert");
        push.put("lert", "{\"lert_id\":\"7\"}");
        push.put("user", "{\"given\":\"Bob\",\"family\":\"Brown\"}");
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
        assertEquals("New lert: Bob Brown", shadowOf(n).getContentText().toString());
        // The channel of the posted notification has no sound, following the sound toggle turned
        // off above.
        assertNull("the sound is off", nm.getNotificationChannel(n.getChannelId()).getSound());
    }

    @Test
    public void languagePickerSavesTheChoiceAndRestartsFromSplashInThai() {
        AppDriver.launch(Splash.class);
        SignIn english = AppDriver.followTo(SignIn.class, 15000);
        assertTrue(AppDriver.screen(english).contains("Sign In"));
        LanguageActivity picker = AppDriver.launch(LanguageActivity.class);
        // The picker shows its own title, one language entry and the OK button, in Thai, before
        // any choice is stored.
        assertEquals(Arrays.asList("เลือกภาษา", "TH", "OK"), AppDriver.screen(picker));
        RecyclerView list = picker.findViewById(R.id.list_language);
        list.getChildAt(0).performClick();
        // Submitting after the row tap saves the choice and restarts the app.
        picker.findViewById(R.id.submit).performClick();

        Intent restart = next();
        assertEquals(Splash.class.getName(), target(restart));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(picker.isFinishing());
        // The choice is stored in the "my_language" preferences under "language".
        assertEquals("TH", AppDriver.app().getSharedPreferences("my_language", Context.MODE_PRIVATE).getString("language", ""));
        AppDriver.launch(Splash.class, restart);
        SignIn thai = AppDriver.followTo(SignIn.class, 15000);
        // Relaunched without a signed-in user, Splash ends on SignIn, now worded in Thai.
        assertNotNull("no user stored: Splash goes on to SignIn", thai);
        List<String> screen = AppDriver.screen(thai);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("เข้าสู่ระบบ", "ลืมรหัสผ่าน?")));
    }

    @Test
    public void callScreenConfirmsAndCallsTheNumber() {
        MainTab main = signedIn();
        moreTab(main).getView().findViewById(R.id.icall).performClick();
        Call call = (Call) AppDriver.follow(3000);
        GridView grid = call.findViewById(R.id.list_i_call);
        // The grid lists four numbers in this order.
        assertEquals(Arrays.asList("Tourist Police", "Police", "Ambulance", "Fire"), AppDriver.texts(grid));

        confirmAndCall(grid, "Ambulance", "1669");
    }

    @Test
    public void callTabFromMoreConfirmsAndCallsTheNumber() {
        MainTab main = signedIn();
        // openCall puts TabCall into R.id.view of MainTab and sets the title to "Call".
        moreTab(main).openCall();
        AppDriver.settle(50);
        TabCall tab = (TabCall) main.getSupportFragmentManager().findFragmentById(R.id.view);
        assertEquals("Call", ((TextView) main.findViewById(R.id.title_center)).getText().toString());
        GridView grid = tab.getView().findViewById(R.id.list_i_call);
        assertEquals(Arrays.asList("Tourist Police", "Police", "Ambulance", "Fire"), AppDriver.texts(grid));

        confirmAndCall(grid, "Tourist Police", "1155");
        // The same grid is then checked without CALL_PHONE.
        asksForCallPhone(main, grid);
    }

    @Test
    public void callRulesCancelCleanNumberNoTelephonyAndNoPermission() {
        // Call is launched directly: placing a call needs no signed-in user.
        toSignIn();
        Call call = AppDriver.launch(Call.class);
        GridView grid = call.findViewById(R.id.list_i_call);
        click(grid, "Police");
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull("cancel closes the dialog", shownDialog());
        // Neither the cancel nor anything after it started an activity.
        assertNull("and calls nobody", next());

        // call(...) can be fed any number: only digits and a leading plus survive, so "+66 (2)
        // 123-4567 ext" dials "tel:+6621234567".
        call.call("Hotel", "+66 (2) 123-4567 ext");
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("tel:+6621234567", next().getDataString());

        // Without telephony the confirm tap starts nothing and shows a one-button message instead.
        shadowOf(AppDriver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        click(grid, "Fire");
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(next());
        assertEquals(Arrays.asList("This device cannot make phone calls.", "OK"), AppDriver.dialog());
        shownDialog().dismiss();

        // Denying CALL_PHONE here also sets up the Splash checks that follow.
        asksForCallPhone(call, grid);

        // The user refuses it for good and turns location off: Splash asks for nothing while
        // CALL_PHONE blocks; once it is allowed again, Splash asks for location, never asked yet.
        shadowOf(AppDriver.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null last request means Splash asked for no permission at all.
        assertNull(shadowOf(AppDriver.launch(Splash.class)).getLastRequestedPermission());
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        Splash splash = AppDriver.launch(Splash.class);
        assertNotNull("location is asked for", shadowOf(splash).getLastRequestedPermission());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
    }
}
