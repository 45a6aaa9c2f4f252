/*
 * Collects an email address, checks that it is not empty, and sends a password-reset request as an
 * XML document through RequestTask. The activity is its own AsyncListener, so the server reply
 * comes back to onRequestCompleted. There it is parsed as XML and produces either the server's
 * error through Utils.alertError or a success dialog whose OK button opens SignIn. The hint,
 * button text and title come from the language record's forgot-password JSON; layout or resource
 * text stays in place when that JSON cannot be read.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.GuestActivity;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.LanguageHelper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ResetPassword extends GuestActivity implements AsyncListener {

    EditText txtEmail;
    AlertDialog mAlertDialog;
    SharedPreferences preferences;
    Button reset;
    String msg;
    private DbHandler db;

    @Override
    protected int getLayoutId() {
        return R.layout.act_resetpassword;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here, before any tap can reach resetPassword, which reads "pref_country" from it.
        preferences = getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);

        this.txtEmail = (EditText) findViewById(R.id.forgotpassword_txtEmail);
        this.reset = (Button) findViewById(R.id.bt_reset);

        db = new DbHandler(this);
        // Parsing failures are only logged; whichever of the hint and button text was set before
        // the failing key keeps its new value.
        String strLanguage = db.getLanguage(0).getForgot_pass();
        try {

            JSONObject json = new JSONObject(strLanguage);
            txtEmail.setHint(json.getString("ph_email"));
            reset.setText(json.getString("ban_forgot_password"));

        } catch (Exception e) {
            Log.d("error title", "error" + e);

        }


    }

    @Override
    protected String getActivityTitle() {
        db = new DbHandler(this);
        String mytitle = getString(R.string.sign_up);
        String strLanguage = db.getLanguage(0).getForgot_pass();
        try {

            JSONObject json = new JSONObject(strLanguage);
            mytitle = json.getString("title_forgot_password");

        } catch (Exception e) {
            Log.d("error title", "error" + e);

        }
        return mytitle;

    }

    /**
     * The View argument is not read. Nothing is sent unless validate() passes, and the method
     * returns before the reply arrives because the request runs in RequestTask.
     */
    public void resetPassword(View v) {


        if (validate()) {
            // The body is assembled by string concatenation in document order; the tab characters
            // inside the literals only add whitespace between elements.
            String xmlRequest = "";

            // Header
            xmlRequest += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

            // Parameters
            xmlRequest += "<lertParams type=\"ilertu.user-password-reset\">";

            // Common
            xmlRequest += "	<common>";

            // Common Device
            xmlRequest += "		<device>";
            xmlRequest += "			<deviceType>ad</deviceType>"; // Android
            xmlRequest += "			<deviceId>" + Utils.getDeviceId(this)
                    + "</deviceId>";
            xmlRequest += "			<currentVersion>"
                    + Constants.DEVICE_VERSION + "</currentVersion>";
            xmlRequest += "		</device>";

            // Common Authen (empty element)
            xmlRequest += "		<authen/>";

            // Common LastedUpdateDate
            xmlRequest += "		<lastedUpdateDate/>";

            // Common Others
            xmlRequest += "		<appId>TOURISTPOLICE</appId>";
            xmlRequest += "		<language>"
                    + LanguageHelper.getInstance(this).getDefaultLanguage()
                    + "</language>";
            // Falls back to "TH" when no country has been stored.
            xmlRequest += "		<country>"
                    + preferences.getString("pref_country", "TH") + "</country>";

            // Common end
            xmlRequest += "	</common>";

            // User
            xmlRequest += "	<user>";

            // User Authen (user input is escaped for XML)
            xmlRequest += "		<authen>";
            xmlRequest += "			<email>" + TextUtils.htmlEncode(txtEmail.getText().toString())
                    + "</email>";
            xmlRequest += "		</authen>";

            // User Others
            xmlRequest += "		<idCard></idCard>";

            // User end
            xmlRequest += "	</user>";

            // Parameters end
            xmlRequest += "</lertParams>";

            // Create a new RequestTask
            RequestTask task = new RequestTask(this, this);
            // The array order, URL first and XML body second, is the order RequestTask receives
            // its arguments.
            task.execute(new String[] { Constants.URL_RESET_PASSWORD,
                    xmlRequest });
        }

    }

    // Handle result from Async
    @Override
    public void onRequestCompleted(String response) {
        // If success, response isn't null.
        if (response != null) {
            // A null response produces no dialog at all; only non-null replies reach this parser.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc;
            try {
                DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                doc = documentBuilder.parse(new InputSource(new StringReader(response)));

                // Any element named "error" anywhere in the reply counts as failure, whatever its
                // content or position.
                if (doc.getElementsByTagName("error").getLength() > 0) {

                    Utils.alertError(this, doc, this.mAlertDialog);

                } else {

                    // Display the message.
                    String msg = Utils.Alertmsg(this, "msg_reset_password_success");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // Not cancelable, so back or outside taps cannot dismiss it; the user leaves
                    // only through OK, which starts SignIn without finishing this activity.
                    builder.setMessage(msg).setCancelable(false)
                            .setPositiveButton(Utils.Common(this, "btn_ok"),new DialogInterface.OnClickListener() {
                                        // OK Button
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            Intent intent = new Intent(
                                                    ResetPassword.this, SignIn.class);
                                            startActivity(intent);

                                        }});

                    // Stored in mAlertDialog, the same field that is passed to Utils.alert and
                    // Utils.alertError.
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
            } catch (Exception e) {
                // A reply that isn't well-formed XML ends here: the trace is printed and the
                // connection alert appears.
                e.printStackTrace();
                Utils.alert(this, getString(R.string.msg_verify_connection), this.mAlertDialog);
            }
        }
    }

    /*
     * Check before submit if the data are valid or not
     */
    public boolean validate() {

        boolean result = true;
        // Only the exact empty string fails; an input of spaces passes and is sent as typed.
        if (this.txtEmail.getText().toString().equals("")) {
            result = false;
            this.txtEmail.requestFocus();
            // This is a message key, which alert() turns into text through Utils.Alertmsg.
            msg = "msg_input_email";

            alert(msg);
        }
        return result;
    }

    // Show the alert if any input is invalid
    public void alert(String msg_key) {
        String msg = Utils.Alertmsg(this, msg_key);
        Utils.alert(this, msg, this.mAlertDialog);
    }

}
