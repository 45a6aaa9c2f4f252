/*
 * Lets a signed-in user change their password. Screen labels and the title come from a JSON string
 * held in the local database. The form is checked field by field, then an XML request carrying the
 * old and new passwords is sent in the background. The server's XML reply comes back in
 * onRequestCompleted. An error element shows the server's error; a user element's password is
 * stored in shared preferences, and a success dialog then closes the screen.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChangePassword extends BaseActivity implements AsyncListener {

    EditText tvPass, tvNewPass, tvConfirmPass;
    AlertDialog mAlertDialog;
    /**
     * Holds a message key, not display text; the text is looked up through Utils.Alertmsg.
     */
    String msg;
    DbHandler db;
    String validPass = null;
    String validNewPass = null;
    String validConFirm = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        innitView();
    }

    private void innitView() {
        tvPass = (EditText) findViewById(R.id.changepassword_txtCurrentPass);
        tvNewPass = (EditText) findViewById(R.id.changepassword_txtNewPass);
        tvConfirmPass = (EditText) findViewById(R.id.changepassword_txtConfirmPass);
        Button btnChange = (Button) findViewById(R.id.changepassword_btnChange);
        db = new DbHandler(this);
        // The password field of language row 0 is a JSON string of labels. Bad JSON or a missing
        // key throws and is only logged, so labels set before the failing key keep their new text
        // and the rest keep their layout text.
        String language = db.getLanguage(0).getPassword();
        try {
            JSONObject json = new JSONObject(language);
            tvPass.setHint(json.getString("lb_current_password"));
            tvNewPass.setHint(json.getString("lb_new_password"));
            tvConfirmPass.setHint(json.getString("lb_confirme_password"));
            btnChange.setText(json.getString("bt_change_password"));
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
    }

    public void changePassword(View v) {
        if (validate()) {
            Utils.hideKeyboard(ChangePassword.this);
            // Passwords are escaped so that markup characters cannot alter the request XML
            String strCurrPassword = TextUtils.htmlEncode(tvPass.getText().toString());
            String strNewPass = TextUtils.htmlEncode(tvNewPass.getText().toString());
            // A user id of 0 is sent when no id has been stored.
            long userId = preferences.getLong("pref_user_id", 0L);
            // The fragment is built by string concatenation with tabs but no line breaks, so both
            // password values must already be escaped.
            String xml = "\t<user id=\"" + userId + "\">";
            xml += "\t\t<changedPassword>";
            xml += "\t\t\t<newPassword>" + strNewPass + "</newPassword>";
            xml += "\t\t\t<oldPassword>" + strCurrPassword + "</oldPassword>";
            xml += "\t\t</changedPassword>";
            xml += "\t</user>";
            // The fragment is wrapped with the action name. RequestTask gets this activity as
            // listener, so its reply arrives in onRequestCompleted.
            String data = Utils.generateOldRequest("ilertu.user-password-change", this, preferences, xml);
            new RequestTask(this, this).execute(Constants.URL_UPDATE_PASSWORD, data);
        }
    }


    @Override
    protected String getActivityTitle() {

        db = new DbHandler(this);
        // The sign-in string is kept as the title if the JSON cannot be read or lacks
        // title_change_password.
        String title = getString(R.string.sign_in);
        String language = db.getLanguage(0).getPassword();
        try {
            JSONObject json = new JSONObject(language);
            title = json.getString("title_change_password");
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        return title;
    }

    @Override
    public void onRequestCompleted(String result) {

        // A null result ends here without any dialog.
        if (result != null) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Entity references in the reply are not expanded.
            dbFactory.setExpandEntityReferences(false);
            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(new StringReader(result)));
                // Any error element takes priority, even if a user element is also present.
                if (doc.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(this,doc,mAlertDialog);
                } else {
                    NodeList nodeList = doc.getElementsByTagName("user");
                    // A reply with neither an error nor a user element shows nothing.
                    if (nodeList.getLength() > 0) {
                        Element elem = (Element) nodeList.item(0);
                        // If the user element has no password child, item(0) is null. The
                        // resulting exception is caught below and shown as a connection message.
                        String newPass = elem.getElementsByTagName("password").item(0).getTextContent();
                        SharedPreferences.Editor prefsEditor = preferences.edit();
                        prefsEditor.putString("pref_password", newPass);
                        prefsEditor.apply();

                        msg = "msg_update_success";
                        String message = Utils.Alertmsg(this, this.msg);
                        String btn = Utils.Common(this, "btn_ok");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(btn, (dialog, id) -> finish());
                        mAlertDialog = builder.create();
                        mAlertDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.alert(this, getString(R.string.msg_verify_connection), mAlertDialog);
            }
        }

    }

    /**
     * Checks run in order and stop at the first failure, so each call shows at most one alert.
     * Example: current "abc", new "short1" (6 characters) fails the length check with
     * msg_min_length_password, and the confirm field is never examined.
     */
    public boolean validate() {
        boolean valid = true;

        if (tvPass.getText().toString().equals("")) {
            valid = false;
            tvPass.requestFocus();
            msg = "msg_input_current_password";
            alert(msg);

        } else if (tvNewPass.getText().length() == 0) {
            valid = false;
            tvNewPass.requestFocus();
            msg = "msg_input_new_password";
            alert(msg);
        } else if (tvNewPass.getText().length() < 10) {
            valid = false;
            tvNewPass.requestFocus();
            msg = "msg_min_length_password";
            alert(msg);
        } else if (tvConfirmPass.getText().length() == 0) {
            valid = false;
            tvConfirmPass.requestFocus();
            msg = "msg_input_confrim_password";
            alert(msg);
        } else {
            // On a mismatch, focus moves to the new-password field, not the confirm field.
            if (!tvNewPass.getText().toString().equals(tvConfirmPass.getText().toString())) {
                tvNewPass.requestFocus();
                valid = false;
                msg = "msg_password_mismathced";
                alert(msg);
            }

        }
        return valid;
    }



    //Call Alert Dialog in Common Class

    public void alert(String msg)
    {
        // The message key is turned into text first; mAlertDialog is passed along with it.
        Utils.alert(this, Utils.Alertmsg(this, msg), mAlertDialog);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_changepassword;
    }
}
