package com.welvazo.baseilertu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.SignUp;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.entity.LanguageHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * Plays the host's part for runs and tests: starts the backend stand-in, points the app's HTTP at it,
 * grants the permissions a user would grant, runs the main looper while requests are out and
 * follows the activities the app starts.
 */
public class AppDriver {
    private static BackendServer server;

    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};

    /** Starts the backend stand-in once per JVM and routes the app's HTTP through it. */
    public static synchronized void startBackend() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a device has and its user grants: the runtime permissions, an ANDROID_ID and a signed
     * package; and, as in a new process, the app's, FileProvider's and LocalBroadcastManager's statics
     * start over (Robolectric keeps them across tests), once the last test's requests are back.
     */
    public static void setUpDevice() throws ReflectiveOperationException {
        // Requests the last test left out come back, and their replies run, before its store is closed;
        // the screens those replies start are not this test's.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 20000);
        shadowOf(app()).clearNextStartedActivities();
        Field instance = LanguageHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field db = DbHandler.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((DbHandler) db.get(null)).close();
        db.set(null, null);
        Constants.Device_Languages = "TH";
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        android.provider.Settings.Secure.putString(app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c3d")};
    }

    /** The app's own preferences file. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
    }

    /** Runs what is queued on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a while, letting requests that are out come back. */
    public static void settle(long millis) {
        idleUntil(() -> false, millis);
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app(), cls));
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    /** Waits for the next activity the app starts, and starts it the way the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(long millis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && next[0].getComponent() != null, millis);
        if (next[0] == null || next[0].getComponent() == null) return null;
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            return launch(cls, next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows started activities until one of the given class is reached. */
    public static <T extends Activity> T followTo(Class<T> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Activity a = follow(end - System.currentTimeMillis());
            if (a == null) return null;
            if (cls.isInstance(a)) return cls.cast(a);
        }
        return null;
    }

    /** Signs a new user up through the SignUp screen, the way a user does, and returns the MainTab it opens. */
    public static MainTab signUp(String email, String firstName, String lastName) {
        return signUp(email, PASSWORD, firstName, lastName);
    }

    public static MainTab signUp(String email, String password, String firstName, String lastName) {
        SignUp signUp = launch(SignUp.class);
        type(signUp, R.id.signup_txtEmail, email);
        type(signUp, R.id.signup_txtPassword, password);
        type(signUp, R.id.signup_txtConfirmPassword, password);
        type(signUp, R.id.signup_txtFirstName, firstName);
        type(signUp, R.id.signup_txtLastName, lastName);
        type(signUp, R.id.signup_txtMobileNo, "0812345678");
        signUp.findViewById(R.id.signup_btnSignUp).performClick();
        return followTo(MainTab.class, 15000);
    }

    public static final String PASSWORD = "secret-pass-1";

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The texts a user sees in a view tree. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return new ArrayList<>();
        return texts(d.getWindow().getDecorView());
    }
}
