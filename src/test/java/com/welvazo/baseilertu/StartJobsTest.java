/*
 * Robolectric tests of the app's start screens, each run against the in-process backend and device
 * state that AppDriver.startBackend and setUpDevice prepare before every test. The Splash tests
 * launch it and follow the activities it starts. They cover a start with no stored user, which
 * ends on SignIn with wording and default bitmaps stored; a timed-out first sync, which shows an
 * alert whose OK retries; and a start with a user signed up earlier, which ends on MainTab with
 * both sync markers written again. The last two tests check what the Index buttons start and that
 * ImageViewer's layout holds an ImageView.
 */
package com.welvazo.baseilertu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvazo.baseilertu.activity.ImageViewer;
import com.welvazo.baseilertu.activity.Index;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.SignUp;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.DbHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Part A: launch, the entry screen and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Runs before every test, so no test depends on state left by another beyond what AppDriver
     * itself keeps.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        AppDriver.setUpDevice();
    }

    @Test
    public void launchWithNoUserSyncsWordingAndOpensSignIn() throws Exception {
        AppDriver.launch(Splash.class);
        SignIn signIn = AppDriver.followTo(SignIn.class, 15000);
        assertNotNull("Splash opens SignIn", signIn);
        // Splash must have filled the memory cache before it moved on; "default_user" is one of
        // the keys it seeds.
        assertNotNull("default bitmaps are seeded", CacheUtils.getBitmapFromMemCache("default_user"));
        // Row 0 of the language table holds the stored wording; its login section must parse as a
        // non-empty JSON object, which shows the master-sync reply was saved.
        JSONObject login = new JSONObject(new DbHandler(signIn).getLanguage(0).getLogin());
        assertTrue("the wording is stored", login.length() > 0);
        assertTrue(AppDriver.screen(signIn).contains("Sign In"));
    }

    @Test
    public void launchTimeoutWithNoWordingShowsTheConnectionAlertThenRetries() {
        // Created but neither resumed nor followed, so no real request races the result handed in
        // below.
        Splash splash = Robolectric.buildActivity(Splash.class).create().get();
        splash.onRequestCompleted("timeout"); // what the request task hands on when the server is too slow
        // The alert must carry the connection message and an OK button; the dialog texts are the
        // failure message.
        assertTrue(AppDriver.dialog().toString(), AppDriver.dialog().containsAll(Arrays.asList(splash.getString(R.string.msg_verify_connection), "OK")));
        // While the alert waits, Splash must not have started any activity.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK repeats the sync, which now reaches the backend and carries on to SignIn like a
        // normal start.
        assertNotNull("OK syncs again and goes on", AppDriver.followTo(SignIn.class, 15000));
    }

    @Test
    public void launchWithStoredUserRunsLoginSyncAndOpensMainTab() {
        AppDriver.launch(Splash.class);
        AppDriver.followTo(SignIn.class, 15000);
        // The nanoTime suffix makes the email new on each run, since the backend refuses a taken
        // email with email_taken.
        assertNotNull(AppDriver.signUp("launch" + System.nanoTime() + "@example.com", "Lin", "Ma"));
        SharedPreferences prefs = AppDriver.prefs();
        // Both markers are removed, so the checks below can only pass if the second launch writes
        // them again.
        prefs.edit().remove("pref_last_synced_user").remove("pref_last_synced_group").commit();

        // The user stored by the sign-up above sends this second launch down the login-sync path
        // instead of to SignIn.
        AppDriver.launch(Splash.class);
        assertNotNull("the login sync ends on MainTab", AppDriver.followTo(MainTab.class, 15000));
        assertFalse(prefs.getString("pref_last_synced_user", "").isEmpty());
        assertFalse(prefs.getString("pref_last_synced_group", "").isEmpty());
    }

    @Test
    public void indexButtonsOpenSignInAndSignUp() {
        Index index = AppDriver.launch(Index.class);
        // null is passed as the clicked view.
        index.signIn(null);
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the call just before it.
        assertEquals(SignIn.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        index.signUp(null);
        assertEquals(SignUp.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageViewerShowsItsLayout() {
        // The intent carries no extras, so the viewer is shown with nothing to load.
        ImageViewer viewer = AppDriver.launch(ImageViewer.class, new Intent(AppDriver.app(), ImageViewer.class));
        ViewGroup content = viewer.findViewById(android.R.id.content);
        // The content frame's first child is the inflated layout root, and that root's first child
        // must be the ImageView.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView);
    }
}
