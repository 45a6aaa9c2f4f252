/*
 * Launch screen that gates startup on app permissions, then caches three default bitmaps and asks
 * the server for the wording of the default language. The reply's JSON sections are stored as one
 * Language row along with the server's last-update date. The stored user then decides the route: a
 * user row plus a stored user name leads to a chained user, group and message sync and then
 * MainTab, while the other cases open SignIn on a fresh task. A null reply resends the request,
 * and a timeout with no wording ever saved shows a retry dialog.
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.permission.CallbackPermission;
import com.welvazo.baseilertu.common.permission.Permissions;
import com.welvazo.baseilertu.entity.Language;
import com.welvazo.baseilertu.entity.LanguageHelper;
import com.welvazo.baseilertu.entity.User;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Splash extends Activity implements AsyncListener, CallbackPermission {

    private SharedPreferences shared;
    private TextView info;
    private SharedPreferences preferences;

    private DataManager dataManager;
    /**
     * Set by checkDB to the row for pref_user_id; stays null when no such user is stored.
     */
    protected User me;
    DbHandler db;
    LanguageHelper languageHelper;

    private Permissions permissions;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);

        info = (TextView) findViewById(R.id.splash_info);

        // Hides any soft keyboard still open from a previous screen, using the content view's
        // window token.
        View view = this.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        preferences = getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        dataManager = new DataManager(this);
        permissions = new Permissions(this);
        permissions.addCallbackPermission(this);
        // When the check returns false nothing starts here; onPermissionGranted later runs the
        // same two calls in the same order.
        if (permissions.checkPermissionsApp()) {
            initApp();
            setLanguage();
        }
    }

    /**
     * Each default bitmap is decoded only when its cache key is missing, so the repeat calls from
     * onActivityResult and onPermissionGranted decode nothing while the cache still holds them.
     */
    private void initApp() {
        if (CacheUtils.getBitmapFromMemCache("default_icon") == null) {
            CacheUtils.addBitmapToMemoryCache("default_icon",
                    BitmapFactory.decodeResource(getResources(), R.drawable.noimg));
        }

        if (CacheUtils.getBitmapFromMemCache("default_user") == null) {
            CacheUtils.addBitmapToMemoryCache("default_user",
                    BitmapFactory.decodeResource(getResources(), R.drawable.default_user));
        }

        if (CacheUtils.getBitmapFromMemCache("default_group") == null) {
            CacheUtils.addBitmapToMemoryCache("default_group",
                    BitmapFactory.decodeResource(getResources(), R.drawable.default_group));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result reruns initApp, restoring default bitmaps the memory cache may have
        // evicted.
        initApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new DataManager on each resume; checkDB and login use whichever instance is current
        // when the reply arrives.
        dataManager = new DataManager(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setLanguage() {
        languageHelper = LanguageHelper.getInstance(this);

        // Sends the stored last-update date with the default language. An empty date is the state
        // in which a timeout shows the connection alert.
        String request = String.format(Constants.OLD_MSG, "ilertu.master-sync",
                Utils.getDeviceId(this),
                "pref_user_name", "pref_password",
                languageHelper.getDefaultLanguage(),
                "TH",
                languageHelper.getLastUpdateLanguage(),
                AppConstants.APP_ID,
                "");
        // This activity is both context and listener, so the reply comes back to
        // onRequestCompleted.
        new RequestTask(this, this).execute(Constants.URL_WORDING, request);
    }

    /**
     * A null result sends the wording request again at once. Every parse or storage exception
     * below is caught, so routing still runs for any non-null result but a timeout that shows
     * the connection alert.
     */
    @Override
    public void onRequestCompleted(String result) {
        Document document = null;
        if (result != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Reject DTDs so the response cannot declare external entities
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            try {
                DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(result));
                // The timeout marker is not XML, so it skips the parse.
                if (!result.equals("timeout")) {
                    document = documentBuilder.parse(is);
                }
                // Continues for a timeout or a reply without errorDesc. A reply with errorDesc
                // skips storage, but still reaches routing below.
                if (document == null || document.getElementsByTagName("errorDesc").getLength() <= 0) {
                    if (result.equals("timeout")) {
                        // The connection alert appears only when no wording has ever been saved,
                        // that is, when the last-update date is empty. Its OK sends the request
                        // again, so routing waits for that reply.
                        if (languageHelper.getLastUpdateLanguage().equals("")) {
                            alert();
                            return;
                        }
                    } else {

                        // The wording is JSON text in the first child of the first json element.
                        // Each of the 16 named sections must exist, or get throws and the catch
                        // skips the rest of storage.
                        NodeList nodeList = document.getElementsByTagName("json");
                        if (nodeList.getLength() > 0) {

                            String myJSON = (nodeList.item(0).getChildNodes().item(0).getNodeValue());

                            JSONObject Wording_json = new JSONObject(myJSON);
                            this.db = new DbHandler(this);

                            Language language = new Language(Wording_json.get("login").toString(),
                                    Wording_json.get("sign_up").toString(),
                                    Wording_json.get("lert").toString(),
                                    Wording_json.get("friend").toString(),
                                    Wording_json.get("group").toString(),
                                    Wording_json.get("icall").toString(),
                                    Wording_json.get("more").toString(),
                                    Wording_json.get("setting").toString(),
                                    Wording_json.get("profile").toString(),
                                    Wording_json.get("password").toString(),
                                    Wording_json.get("message").toString(),
                                    Wording_json.get("photo").toString(),
                                    Wording_json.get("chat").toString(),
                                    Wording_json.get("forgot_password").toString(),
                                    Wording_json.get("alert_message").toString(),
                                    Wording_json.get("common").toString());
                            // The row is written before the date is read, so a missing
                            // lastedUpdateDate throws after the new wording is stored, leaving the
                            // old date saved.
                            this.db.addLanguage(language);
                            if (this.db != null) {


                                NodeList lastUpdateLanguageNodeList = document.getElementsByTagName("lastedUpdateDate");
                                final String lastUpdateLanguage = lastUpdateLanguageNodeList.item(0).getTextContent();
                                LanguageHelper languageHelper = LanguageHelper.getInstance(this);
                                languageHelper.saveLastUpdateLanguage(lastUpdateLanguage);
                            } else {
                                setLanguage();
                            }
                        } else {

                            // A reply without a json element shows a connection dialog whose OK
                            // finishes the activity; routing below still runs as well.
                            Log.e("nodeList", nodeList + " == 0");
                            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.context);
                            builder.setMessage(getString(R.string.msg_verify_connection))
                                    .setCancelable(false)
                                    .setPositiveButton(Utils.Common(Settings.context, "btn_ok"),
                                            (dialog, id) -> {
                                                dialog.cancel();
                                                finish();
                                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A stored row for pref_user_id goes to login. Otherwise SignIn replaces the whole
            // task through NEW_TASK with CLEAR_TASK, so Back cannot return to this screen.
            if (checkDB()) {
                login();
            } else {
                Intent i = new Intent(this, SignIn.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                this.finish();
            }
        } else {
            setLanguage();
        }
    }

    /**
     * Syncs the user, then groups, then messages, each started from the previous callback. MainTab
     * opens once the message callback first fires. An empty stored user name goes to SignIn
     * instead.
     */
    public void login() {

        String userName = preferences.getString("pref_user_name", "");
        if (userName != null && !userName.equals("")) {
            info.setText(R.string.init_data);
            // SyncUtils works on this activity's preferences and dataManager, and each stage's
            // lambda starts the next stage.
            final SyncUtils syncUtils = new SyncUtils(this, preferences, dataManager);
            syncUtils.syncUser(userSynced -> syncUtils.syncGroup(groupSynced -> {
                SyncUtils.SyncCallback messageSyncCallback = messageSynced -> {
                    // The callback fires once per page of messages: MainTab opens on the first.
                    if (isFinishing()) return;
                    startActivity(new Intent(this, MainTab.class));
                    finish();
                };

                // The application object is cast to BaseILertU, so the app's application class
                // must be that type or the cast throws ClassCastException.
                syncUtils.syncMessage(messageSyncCallback, (BaseILertU) getApplication());
            }));
        } else {
            Intent i = new Intent(this, SignIn.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    public boolean checkDB() {
        // pref_user_id defaults to 0, so with no saved id the lookup is for id 0, and routing
        // depends on whether getUser returns null for it.
        me = dataManager.getUser(preferences.getLong("pref_user_id", 0));
        return me != null;
    }

    public void alert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_verify_connection))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> {
                            dialog.cancel();
                            // OK sends the wording request again. The dialog is not cancelable, so
                            // this button is its only exit; its label is the app's own, as no
                            // wording is stored when this shows.
                            setLanguage();
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs the startup steps that onCreate skipped; requestCode is not consulted.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        initApp();
        setLanguage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system's permission result to the Permissions helper registered in
        // onCreate.
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Denial does nothing here: no wording request is sent and the splash screen stays as it is.
     */
    @Override
    public void onPermissionDenied(int requestCode) {

    }
}
