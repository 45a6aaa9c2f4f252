/*
 * Entry screen with sign-in and sign-up buttons, each opening its own activity, that also handles
 * a finished request as an AsyncListener. onRequestCompleted parses the reply as XML: an error
 * element shows an alert, while a user element is saved to the "pref_ilu" preferences and the
 * database, push registration starts and the Splash screen opens. onPause dismisses any open
 * dialog.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.push.PushUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Index extends FragmentActivity implements AsyncListener {

    SharedPreferences preferences;

    AlertDialog mAlertDialog;
    Bitmap profilePicture = null;
    protected DataManager dataManager;

    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file that is passed to Utils.saveInformation when a user record
        // arrives.
        preferences = this.getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_index);
    }

    public void signIn(View view){
        Intent i = new Intent(Index.this, SignIn.class);
        startActivity(i);
    }

    public void signUp(View view){
        Intent i = new Intent(Index.this, SignUp.class);
        startActivity(i);
    }

    @Override
    public void onRequestCompleted(String result) {
        // A null result is dropped without any message to the user.
        if (result != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder;

            try {
                documentBuilder = dbf.newDocumentBuilder();
                InputSource inputSource = new InputSource(new StringReader(result));

                Document document = documentBuilder.parse(inputSource);
                NodeList nl = document.getElementsByTagName("error");

                // Errors are checked first, so a reply holding both an error and a user element
                // only shows the alert. A reply with neither does nothing.
                if (nl.getLength() > 0) {
                    Utils.alertError(this, document, mAlertDialog);
                } else {
                    nl = document.getElementsByTagName("user");

                    if(nl.getLength() > 0){
                        Element data = (Element) nl.item(0);
                        // The DataManager is opened just for this save and closed right after, so
                        // the field keeps a closed instance.
                        dataManager = new DataManager(this);
                        Utils.saveInformation(data, preferences, this, dataManager, true, profilePicture, true);
                        dataManager.close();
                        new PushUtils(this).register();
                        Intent i = new Intent(Index.this, Splash.class);
                        startActivity(i);
                    }


                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.alert(this, getString(R.string.msg_verify_connection), mAlertDialog);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here leaves no dialog attached to a window that is going away.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


}
