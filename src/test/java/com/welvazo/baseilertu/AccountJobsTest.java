/*
 * Drives the account screens on a Robolectric device against a backend started before each test,
 * and checks what each screen shows, which screen it opens next and what ends up in preferences
 * and the local database. Helpers built on AppDriver chain the steps a user takes. start runs
 * Splash through to SignIn, registered makes an account and then wipes the local stores to act as
 * a new install, walk replays form entry and alert confirmation, and photo replays the camera or
 * gallery round trip followed by CropImage. Each test builds its email from the clock, so tests
 * sharing the backend register different accounts.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.kentwinder.cropimage.CropImage;
import com.welvazo.baseilertu.activity.*;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.entity.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Part B: sign up, sign in, reset password, Facebook, edit profile, change password, sign out.
 * LEGACY graphics: the native BitmapFactory needs a java.io module opening this JVM run lacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AccountJobsTest {

    /**
     * Runs before every test so that each one starts with the backend running and the device
     * prepared by AppDriver.
     */
    @Before
    public void setUp() throws Exception {
        startBackend();
        setUpDevice();
    }

    private static String email() {
        // System.nanoTime makes each address differ from the others made in the same run, so a
        // sign-up does not clash with an account an earlier test already made.
        return "acct" + System.nanoTime() + "@example.com";
    }

    /** The user starts the app: Splash syncs the wording and opens SignIn. */
    private static SignIn start() {
        // Splash is launched first; followTo then waits up to 15 seconds for SignIn, and the
        // assert fails the test if SignIn never appears.
        launch(Splash.class);
        SignIn signIn = followTo(SignIn.class, 15000);
        assertNotNull(signIn);
        return signIn;
    }

    /** An account made through the SignUp screen, then a fresh install of the app. */
    private static String registered() {
        // Uses the shared PASSWORD from AppDriver, so later sign-ins in a test can type that same
        // constant.
        return registered(PASSWORD);
    }

    private static String registered(String password) {
        String email = email();
        assertNotNull(signUp(email, password, "Carl", "Dahl"));
        // The server keeps the account, but clearing preferences and the database removes every
        // local trace of it, which is how a new install looks to the app.
        prefs().edit().clear().commit();
        DbHandler.getInstance(app()).clearData();
        return email;
    }

    /** A user signed up and on MainTab, with the wording synced. */
    private static MainTab signedIn(String email) {
        // start must run first so the wording is synced before signUp fills the form;
        // changePasswordStoresTheNewOne relies on this account having PASSWORD.
        start();
        return signUp(email, "Ida", "Jung");
    }

    private static String pushId() {
        // Gives an empty string while no push id is stored, which is the state the tests poll on
        // until registration finishes.
        return prefs().getString("pref_registration_id", "");
    }

    private static User storedMe() {
        // Looks up the user by the id the app stored in pref_user_id, and falls back to id 0 when
        // none is stored.
        return new DataManager(app()).getUser(prefs().getLong("pref_user_id", 0));
    }

    private static String started() {
        // Each call takes the next started activity off the application's queue, so two calls
        // return different starts; null means nothing is left.
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static AlertDialog dialogWith(String text) {
        // Polls for up to 15 seconds until the shown dialog text contains the given text, and the
        // failure message includes what was shown instead.
        assertTrue(text + " in " + dialog(), idleUntil(() -> dialog().contains(text), 15000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(String text) {
        // Taps the positive button, then idles so that whatever the tap triggers has run before
        // the next step.
        dialogWith(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fill(Activity a, Object... idsAndTexts) {
        // Reads the arguments as alternating view id and text; an odd count throws
        // ArrayIndexOutOfBoundsException when the last id has no text after it.
        for (int i = 0; i < idsAndTexts.length; i += 2) type(a, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
    }

    /** Steps of (field, text, alert): types the text, taps the button and confirms the alert named. */
    private static void walk(Activity a, int button, Object... steps) {
        // Each step leaves its field filled, so later steps build on earlier ones, and the final
        // assert checks that no activity start is left pending after all the refused taps.
        for (int i = 0; i < steps.length; i += 3) {
            type(a, (Integer) steps[i], (String) steps[i + 1]);
            a.findViewById(button).performClick();
            ok((String) steps[i + 2]);
        }
        assertNull(started());
    }

    private static void picture(File file, int w, int h) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank JPEG of the given size at quality 90, and an IOException becomes an
            // AssertionError so the test fails at that point.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The user picks the item, the other app (camera, gallery) answers, then CropImage does. */
    private static void photo(Activity a, int view, int item, Function<Intent, Intent> otherApp) {
        a.findViewById(view).performClick();
        shadowOf(dialogWith("Choose from gallery")).clickOnItem(item);
        // The first activity started for a result is the other app; otherApp receives its intent
        // and returns the reply data, which may be null, as the camera returns here.
        Intent other = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(other, Activity.RESULT_OK, otherApp.apply(other));
        // The screen answers the other app by starting CropImage, which is then run as a real
        // activity with the very intent it was sent.
        Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImage.class, cropIntent).setup().get());
        // The crop must finish with RESULT_OK, and its result intent is handed back to the screen
        // as the crop reply.
        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, crop.getResultIntent());
    }

    private static void pickBirthday(Activity a, int id, int y, int m, int d) {
        // The birthday field opens its picker on a touch-down event rather than a click.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months start at 0, so month 4 gives May, as the 07/05/1990 check below shows.
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the More tab's profile menu and picks an item (0 edit, 1 password, 2 sign out). */
    private static void profileMenu(MainTab main, int item) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        idle();
        // The profile view opens a menu dialog, found by its Change Password entry; the item index
        // follows the menu order given above.
        main.findViewById(R.id.profile).performClick();
        shadowOf(dialogWith("Change Password")).clickOnItem(item);
        idle();
    }

    @Test
    public void signUpWithCameraPhotoOpensMainTab() {
        start().findViewById(R.id.tv_signup).performClick();
        // follow waits up to 5 seconds for the next screen, here the SignUp screen opened by the
        // sign-up link.
        SignUp signUp = (SignUp) follow(5000);
        String email = email();
        fill(signUp, R.id.signup_txtEmail, email, R.id.signup_txtPassword, PASSWORD, R.id.signup_txtConfirmPassword, PASSWORD,
                R.id.signup_txtFirstName, "Anna", R.id.signup_txtLastName, "Berg", R.id.signup_txtMobileNo, "0812345678");
        signUp.findViewById(R.id.bt_female).performClick();
        pickBirthday(signUp, R.id.signup_txtBirthday, 1990, 4, 7);
        // The field shows the date as day, month and year with slashes.
        assertEquals("07/05/1990", ((EditText) signUp.findViewById(R.id.signup_txtBirthday)).getText().toString());

        // The camera writes its picture to the file behind EXTRA_OUTPUT.
        photo(signUp, R.id.signup_imageViewPhoto, 0, camera -> {
            // Item 0 of the chooser is the camera, whose intent carries the output Uri the picture
            // must be written to.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            picture(new File(app().getExternalFilesDir(null), out.getPath()), 1200, 800); // the provider's file
            return null;
        });
        Bitmap shown = ((RoundedBitmapDrawable) ((ImageView) signUp.findViewById(R.id.signup_imageViewPhoto)).getDrawable()).getBitmap();
        // A 1200 by 800 picture comes back as 800 by 800, so the crop keeps a square as large as
        // the shorter side.
        assertEquals("cropped square", Arrays.asList(800, 800), Arrays.asList(shown.getWidth(), shown.getHeight()));

        signUp.findViewById(R.id.signup_btnSignUp).performClick();
        assertNotNull(followTo(MainTab.class, 15000));
        User me = storedMe();
        assertEquals(Arrays.asList(email, "Anna"), Arrays.asList(me.getEmail(), me.getFirstName()));
        // The stored user carries the image URL returned by the server and the path of the local
        // copy.
        assertTrue("the photo reached the server", me.getImageUrl().endsWith(".jpg"));
        assertTrue("and is kept here", new File(me.getImagePath()).exists());
        // Push registration may finish after MainTab opens, so it is polled for up to 5 seconds.
        assertTrue("push registered", idleUntil(() -> !pushId().isEmpty(), 5000));
    }

    @Test
    public void signUpCameraPhotoSurvivesTheScreenBeingRecreated() {
        start();
        ActivityController<SignUp> screen = Robolectric.buildActivity(SignUp.class).setup();
        screen.get().findViewById(R.id.signup_imageViewPhoto).performClick();
        shadowOf(dialogWith("Choose from gallery")).clickOnItem(0);
        // The output Uri is fixed when the camera is asked for, so the test writes the picture
        // there before the screen is recreated.
        Uri out = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = new File(app().getExternalFilesDir(null), out.getPath());
        picture(taken, 1200, 800);
        screen.recreate(); // the system ends the screen while the camera app is open
        // The recreated screen gets the camera result with null data, so only the path it kept
        // across the recreation can lead it to the picture.
        shadowOf(screen.get()).callOnActivityResult(ImageUtils.TAKE_PICTURE, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The crop intent's image-path extra must still name the file the camera wrote.
        assertEquals(taken.getPath(), crop.getStringExtra("image-path"));
    }

    @Test
    public void signInGoesThroughSplashSyncToMainTab() {
        String email = registered();
        SignIn signIn = start();
        fill(signIn, R.id.signin_txtUsername, email, R.id.signin_txtPassword, PASSWORD);
        signIn.findViewById(R.id.signin_btnSignIn).performClick();
        // Signing in goes back through Splash for the sync before MainTab opens.
        assertTrue(follow(15000) instanceof Splash);
        assertNotNull(followTo(MainTab.class, 15000));
        assertEquals(email, storedMe().getEmail());
        assertTrue("push registered", idleUntil(() -> !pushId().isEmpty(), 5000));

        // A stored registered user opening SignIn goes straight on to MainTab.
        SignIn again = launch(SignIn.class);
        // With a signed-in user stored, SignIn finishes itself at once and starts MainTab.
        assertTrue(again.isFinishing());
        assertEquals(MainTab.class.getName(), started());
    }

    @Test
    public void resetPasswordShowsSuccessAndOpensSignIn() {
        String email = registered();
        start().findViewById(R.id.tv_forgotpassword).performClick();
        ResetPassword reset = (ResetPassword) follow(5000);
        type(reset, R.id.forgotpassword_txtEmail, email);
        reset.findViewById(R.id.bt_reset).performClick();
        // Confirming the success alert is what sends the user on to SignIn.
        ok("Instructions to reset your password have been sent to your email.");
        assertEquals(SignIn.class.getName(), started());
    }

    @Test
    public void guestScreensShowTheirAlertsAndTheServersRefusals() {
        String email = registered();
        SignIn signIn = start();
        // Fields keep their text between steps: an empty email, then an email with no password,
        // then a wrong password that the server refuses.
        walk(signIn, R.id.signin_btnSignIn,
                R.id.signin_txtUsername, "", "Please enter your email and password.",
                R.id.signin_txtUsername, email, "Please enter your email and password.",
                R.id.signin_txtPassword, "wrong-password", "Incorrect email or password.");

        signIn.findViewById(R.id.tv_forgotpassword).performClick();
        // follow returns the ResetPassword screen opened by the link; prefixing the registered
        // address gives one that no account uses, so the server refuses it.
        walk(follow(5000), R.id.bt_reset,
                R.id.forgotpassword_txtEmail, "", "Please enter your email.",
                R.id.forgotpassword_txtEmail, "nobody" + email, "No account uses this email.");

        signIn.findViewById(R.id.tv_signup).performClick();
        SignUp signUp = (SignUp) follow(5000);
        // The email is left out on purpose, so the first tap shows the email alert; the registered
        // email is then refused as taken.
        fill(signUp, R.id.signup_txtPassword, PASSWORD, R.id.signup_txtConfirmPassword, PASSWORD,
                R.id.signup_txtFirstName, "Eva", R.id.signup_txtLastName, "Falk");
        walk(signUp, R.id.signup_btnSignUp,
                R.id.signup_txtMobileNo, "0812345678", "Please enter your email.",
                R.id.signup_txtEmail, email, "This email is already registered.");
    }

    @Test
    public void passwordWithXmlCharactersStillSignsTheLaterRequests() {
        // The password holds characters with a meaning in XML, and the profile load afterwards
        // only succeeds if requests after sign-in still go through with it.
        String password = "Arjun#Goa&2031<";
        String email = registered(password);
        // A new install signs in on SignIn with the same password.
        SignIn signIn = start();
        fill(signIn, R.id.signin_txtUsername, email, R.id.signin_txtPassword, password);
        signIn.findViewById(R.id.signin_btnSignIn).performClick();
        MainTab main = followTo(MainTab.class, 15000);
        assertNotNull(screen(signIn).toString(), main);
        profileMenu(main, 0);
        EditProfile edit = (EditProfile) follow(5000);
        // The names stored by registered appear only once the server answers the profile request.
        assertTrue(screen(edit).toString(), idleUntil(() -> screen(edit).containsAll(Arrays.asList("Carl", "Dahl")), 15000));
    }

    @Test
    public void signUpFormsShowEachValidationAlert() throws Exception {
        start().findViewById(R.id.tv_signup).performClick();
        // The steps follow the form's order of checks; 9 and 21 digits fall just outside the
        // allowed range of 10 to 20 digits for a mobile number.
        walk(follow(5000), R.id.signup_btnSignUp,
                R.id.signup_txtEmail, "", "Please enter your email.",
                R.id.signup_txtEmail, "eva@example", "Please enter a valid email address.",
                R.id.signup_txtEmail, "eva@example.travel", "Please enter your password.",
                R.id.signup_txtPassword, "short", "The password must have at least 8 characters.",
                R.id.signup_txtPassword, PASSWORD, "The passwords do not match.",
                R.id.signup_txtConfirmPassword, PASSWORD, "Please enter your first and last name.",
                R.id.signup_txtFirstName, "Eva", "Please enter your first and last name.",
                R.id.signup_txtLastName, "Falk", "Please enter your mobile number.",
                R.id.signup_txtMobileNo, "081234567", "A mobile number has at least 10 digits.",
                R.id.signup_txtMobileNo, "081234567890123456789", "A mobile number has at most 20 digits.");

        // SignUpFacebook as SignIn opens it, with the Facebook profile.
        String profile = new JSONObject().put("id", "42").put("first_name", "Eva").put("email", "eva@example.com").toString();
        // With a profile extra, the screen asks for no password or names, so after the email
        // checks the next alert is about the mobile number.
        walk(launch(SignUpFacebook.class, new Intent(app(), SignUpFacebook.class).putExtra("facebook", profile)),
                R.id.signup_btnSignUp,
                R.id.signup_txtEmail, "", "Please enter your email.",
                R.id.signup_txtEmail, "eva@example", "Please enter a valid email address.",
                R.id.signup_txtEmail, "eva@example.travel", "Please enter your mobile number.",
                R.id.signup_txtMobileNo, "081234567", "A mobile number has at least 10 digits.",
                R.id.signup_txtMobileNo, "081234567890123456789", "A mobile number has at most 20 digits.");
    }

    @Test
    public void facebookButtonReachesTheStandInWhichReportsNoLogin() throws Exception {
        SignIn signIn = start();
        // The login failure is only printed, so System.out is captured around the tap and put back
        // in finally even if the tap throws.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            signIn.findViewById(R.id.linear_fb_login).performClick();
            idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().contains("FacebookException: Facebook is not available here"));
        // A failed login must not open any screen.
        assertNull(started());
    }

    @Test
    public void facebookSignUpWithoutPhoneCompletesProfileThenMainTab() throws Exception {
        SignIn signIn = start();
        String email = email();
        JSONObject profile = new JSONObject().put("id", String.valueOf(System.nanoTime()))
                .put("first_name", "Gus").put("last_name", "Holm").put("gender", "male").put("email", email);
        // Calls the sign-up path directly with a profile that has no phone, as after a successful
        // login.
        signIn.signUpFacebook(profile);
        // SignIn starts Splash, then SignUpFacebook on top of it (the latest started comes first here).
        Intent[] top = new Intent[1];
        // The array cell keeps the intent the lambda takes off the queue, since a lambda cannot
        // assign a local; the first start found is SignUpFacebook, and Splash comes after it.
        assertTrue(idleUntil(() -> (top[0] = shadowOf(app()).getNextStartedActivity()) != null, 15000));
        assertEquals(Splash.class.getName(), started());
        SignUpFacebook complete = launch(SignUpFacebook.class, top[0]);
        // The email from the profile is filled in ahead of time, so only the mobile number is
        // missing.
        assertEquals(email, ((EditText) complete.findViewById(R.id.signup_txtEmail)).getText().toString());
        type(complete, R.id.signup_txtMobileNo, "0899999999");
        complete.findViewById(R.id.signup_btnSignUp).performClick();
        assertNotNull(followTo(MainTab.class, 15000));
        assertEquals(Arrays.asList("Gus", "0899999999"), Arrays.asList(storedMe().getFirstName(), storedMe().getTelNo()));
        // The email from the profile is stored as the user name.
        assertEquals(email, prefs().getString("pref_user_name", ""));

        // The same Facebook user, now with a phone, on a fresh install: Splash, then MainTab.
        prefs().edit().clear().commit();
        DbHandler.getInstance(app()).clearData();
        // With the phone now known to the server, the same profile on a new install skips the form
        // and goes through Splash to MainTab.
        start().signUpFacebook(profile);
        assertTrue(follow(15000) instanceof Splash);
        assertNotNull(followTo(MainTab.class, 15000));
        assertEquals("0899999999", storedMe().getTelNo());
    }

    @Test
    public void facebookProfileReplyWithoutForeignerKeepsTheScreen() throws Exception {
        String profile = new JSONObject().put("id", "42").put("first_name", "Eva").toString();
        SignUpFacebook complete = launch(SignUpFacebook.class, new Intent(app(), SignUpFacebook.class).putExtra("facebook", profile));
        // A reply with the user's phone and nothing more must neither finish the screen nor start
        // another.
        complete.onRequestCompleted("<response><user id=\"42\"><phone>0899999999</phone></user></response>");
        assertFalse(complete.isFinishing());
        assertNull(started());
    }

    @Test
    public void editProfileLoadsAndUpdatesWithGalleryPhoto() {
        String email = email();
        MainTab main = signedIn(email);
        profileMenu(main, 0);
        EditProfile edit = (EditProfile) follow(5000);
        // The fields fill in only after the server answers, so the test polls for the names and
        // the mobile number set at sign-up.
        assertTrue(idleUntil(() -> screen(edit).containsAll(Arrays.asList("Ida", "Jung", "0812345678")), 15000));
        // The email appears as the field's hint, not as editable text.
        assertEquals(email, ((TextView) edit.findViewById(R.id.profile_txtEmail)).getHint().toString());

        fill(edit, R.id.profile_txtFirstName, "Ivy", R.id.profile_txtMobileNo, "0823456789");
        edit.findViewById(R.id.profile_bt_male).performClick();
        // Month 11 is December, which shows as 24/12/1985 below.
        pickBirthday(edit, R.id.profile_txtBirthday, 1985, 11, 24);
        // Item 1 is the gallery, which answers with the picked file's Uri as data.
        photo(edit, R.id.profile_imageViewPhoto, 1, gallery -> {
            assertEquals(Intent.ACTION_PICK, gallery.getAction());
            File picked = new File(app().getCacheDir(), "g.jpg");
            picture(picked, 640, 960);
            return new Intent().setData(Uri.fromFile(picked));
        });
        edit.findViewById(R.id.profile_bt_update).performClick();
        ok("Your profile has been updated.");
        // Confirming the update alert finishes the edit screen.
        assertTrue(edit.isFinishing());
        assertEquals("Ivy", storedMe().getFirstName());
        assertTrue(storedMe().getImageUrl().endsWith(".jpg"));

        // The server keeps it: the screen opened again shows the new values.
        profileMenu(main, 0);
        EditProfile again = (EditProfile) follow(5000);
        // The reopened screen loads from the server again, so seeing the new values there proves
        // the server stored them.
        assertTrue(idleUntil(() -> screen(again).containsAll(Arrays.asList("Ivy", "0823456789", "24/12/1985")), 15000));
    }

    @Test
    public void changePasswordStoresTheNewOne() {
        profileMenu(signedIn(email()), 1);
        ChangePassword change = (ChangePassword) follow(5000);
        fill(change, R.id.changepassword_txtCurrentPass, PASSWORD, R.id.changepassword_txtNewPass, "brand-new-pass",
                R.id.changepassword_txtConfirmPass, "brand-new-pass");
        change.findViewById(R.id.changepassword_btnChange).performClick();
        ok("Your password has been changed.");
        assertTrue(change.isFinishing());
        // The new password replaces the stored one in preferences.
        assertEquals("brand-new-pass", prefs().getString("pref_password", ""));
    }

    @Test
    public void profileScreensShowTheirAlertsAndTheServersRefusal() {
        MainTab main = signedIn(email());
        profileMenu(main, 0);
        EditProfile edit = (EditProfile) follow(5000);
        assertTrue(idleUntil(() -> screen(edit).contains("Ida"), 15000));
        // Last name and mobile are emptied first, so each step of the walk brings up the next
        // alert in turn.
        fill(edit, R.id.profile_txtLastName, "", R.id.profile_txtMobileNo, "");
        walk(edit, R.id.profile_bt_update,
                R.id.profile_txtFirstName, "", "Please enter your first and last name.",
                R.id.profile_txtFirstName, "Ida", "Please enter your first and last name.",
                R.id.profile_txtLastName, "Jung", "Please enter your mobile number.",
                R.id.profile_txtMobileNo, "081234567", "A mobile number has at least 10 digits.");

        profileMenu(main, 1);
        // A wrong current password passes every check on the device and is refused only by the
        // server at the last step.
        walk(follow(5000), R.id.changepassword_btnChange,
                R.id.changepassword_txtCurrentPass, "", "Please enter your current password.",
                R.id.changepassword_txtCurrentPass, "not-my-password", "Please enter a new password.",
                R.id.changepassword_txtNewPass, "short-pw1", "The password must have at least 8 characters.",
                R.id.changepassword_txtNewPass, "brand-new-pass", "Please confirm your password.",
                R.id.changepassword_txtConfirmPass, "brand-new-pasz", "The passwords do not match.",
                R.id.changepassword_txtConfirmPass, "brand-new-pass", "The current password is incorrect.");
        // After the refusal the stored password is unchanged.
        assertEquals(PASSWORD, prefs().getString("pref_password", ""));
    }

    @Test
    public void signOutClearsPreferencesButThePushIdAndOpensSignIn() {
        MainTab main = signedIn(email());
        // The push id must be stored before signing out, since the test checks that sign-out keeps
        // it.
        assertTrue(idleUntil(() -> !pushId().isEmpty(), 5000));
        String pushId = pushId();
        profileMenu(main, 2);
        ok("Do you want to sign out?");
        // MainTab finishes only after sign-out has completed, so the test polls for up to 15
        // seconds.
        assertTrue(idleUntil(main::isFinishing, 15000));
        // Every other preference is removed; the push registration id is the single entry left.
        assertEquals(Collections.singletonMap("pref_registration_id", pushId), prefs().getAll());
        SignIn signIn = (SignIn) follow(5000);
        // The SignIn opened after sign-out stays open, because no signed-in user is stored any
        // more.
        assertFalse("the sign-in form stays", signIn.isFinishing());
    }
}
