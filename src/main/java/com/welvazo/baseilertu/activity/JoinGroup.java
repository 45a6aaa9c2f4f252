/*
 * Screen where the user types a group name and joins it. initView fills the hint, button text and
 * message from JSON labels in language record 0. joinGroup validates the field, wraps the encoded
 * name in an XML body, builds a "shoplomo.group-join" request and sends it on a RequestTask that
 * calls back onRequestCompleted. A reply containing errorDesc shows an alert, and anything else
 * ends the screen with result code 1419. The top-left control ends it with RESULT_CANCELED
 * instead.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Language;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class JoinGroup extends BaseActivity implements AsyncListener{

	AlertDialog mAlertDialog;

	Button submitButton;	
	TextView tvmsg;
    EditText mEditText;
    DbHandler db;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        mEditText = (EditText) findViewById(R.id.joingroup_txtGroupId);
        submitButton = (Button)findViewById(R.id.submitButton);
        
        tvmsg = (TextView) findViewById(R.id.join_group_text_view);
        
        db = new DbHandler(this);
		Language lang = db.getLanguage(0);
		String common = lang.getCommon();
		String group = lang.getiGroup();
		JSONObject Json;
		
		// One try block covers all labels. If the group JSON or a key is missing, the labels after
		// it keep their layout text.
		try {
			
			Json = new JSONObject(group);			
			mEditText.setHint(Json.getString("lb_group_name"));
			
			Json = new JSONObject(common);
			submitButton.setText(Json.getString("btn_join"));
			
			// The message label is read from the common JSON, not the group JSON.
			tvmsg.setText(Json.getString("lb_msg_group"));
		}catch (Exception e){
			 Log.d("error title", "error"+e);
			}

    }

    public void joinGroup(View view) {
        if(validate()){
            // htmlEncode escapes markup characters so the typed name cannot break the XML body;
            // "A&B" becomes "A&amp;B".
            String body = "<groupname>" + TextUtils.htmlEncode(mEditText.getText().toString()) + "</groupname>" ;
            body += "<grouptype>T</grouptype>";
            String request = Utils.generateRequest("shoplomo.group-join", this, preferences, "", body);

            // This activity is both the context and the listener, so the reply arrives in
            // onRequestCompleted.
            new RequestTask(this, this).execute(new String[]{Constants.URL_JOIN_GROUP, request});
        }
    }

    @Override
    public void onRequestCompleted(String result) {
        if (result != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder;

            try {
                documentBuilder = dbf.newDocumentBuilder();
                InputSource inputSource = new InputSource(new StringReader(result));

                Document document = documentBuilder.parse(inputSource);
                NodeList nl = document.getElementsByTagName("errorDesc");

                // Only an errorDesc element marks failure; any other reply that parses counts as a
                // successful join.
                if (nl.getLength() > 0) {
                    Utils.alertError(this, document, mAlertDialog);
                } else {
                    Intent intent = new Intent();
                    // The empty intent carries no data, so the caller gets only the code 1419.
                    this.setResult(1419, intent);
                    this.finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.alert(this, getString(R.string.msg_verify_connection), mAlertDialog);
            }
        }
    }
    
    @Override
    public View.OnClickListener getTopLeftListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back through the override below, which also hides the keyboard, then sets
                // RESULT_CANCELED and finishes.
                onBackPressed();
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected String getActivityTitle() {


        db = new DbHandler(this);
		// Falls back to the sign_up string when the common JSON or its title_join_group key cannot
		// be read.
		String title = this.getString(R.string.sign_up);
		String common = db.getLanguage(0).getCommon();
		JSONObject titlejson;

	  try {
		titlejson = new JSONObject(common);
		title = titlejson.getString("title_join_group");
	  }catch (Exception e){
		 Log.d("error title", "error"+e);
		}

	  return title;
    }

    public boolean validate() {
        // Only an empty field fails; a name made only of spaces passes and is sent.
        if (mEditText.getText().toString().equals("")) {
            mEditText.requestFocus();

            // show the error
            Utils.alert(this, Utils.Alertmsg(this, "msg_input_name_group"), mAlertDialog);
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.hideKeyboard(this);
    }

   

    @Override
    protected int getLayoutId() {
        return R.layout.act_joingroup;
    }



    
}
