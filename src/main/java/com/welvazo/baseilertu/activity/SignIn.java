/*
 * Signs a user in, either with an e-mail and password or through Facebook, and skips the screen
 * when a registered user is already stored. Both paths send a request through RequestTask; the
 * reply comes back to onRequestCompleted, which parses it as XML. The shared status field tells
 * that method which request the reply answers. For a Facebook reply, it also checks whether the
 * returned profile is finished. A finished profile is saved, push registration runs and Splash
 * opens; otherwise SignUpFacebook also opens with the Graph JSON. The Facebook path runs login,
 * then a Graph "me" request, then signUpFacebook, then the sign-up request.
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.LanguageHelper;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.push.PushUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignIn extends Activity implements AsyncListener {
	EditText txtUsername, txtPassword;
	TextView tvForgotPassword;
	String msg;
	/**
	 * Set to 0 by signIn and to 1 by signUpFacebook just before each request, so it always matches
	 * the last request sent from this screen.
	 */
	Integer status = 0;
	AlertDialog mAlertDialog;
	DbHandler db;
	SharedPreferences preferences;
	protected User me;
	/**
	 * Filled by signUpFacebook from the Graph reply; facebookJson is later handed to
	 * SignUpFacebook by setProfileToView.
	 */
	String email, firstname, lastname, gender, facebookJson, fbId;
    AccessTokenTracker accessTokenTracker;
    AccessToken accessToken;
    CallbackManager callbackManager;

	/**
	 * Hides the forgot-password link while a password is typed: length 2 gives GONE, and clearing
	 * back to 0 gives VISIBLE again.
	 */
	public TextWatcher myTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			int size = txtPassword.length();
			if (size != 0) {
				tvForgotPassword.setVisibility(View.GONE);
			} else {
				tvForgotPassword.setVisibility(View.VISIBLE);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_signin);
		preferences = getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
		String userName = preferences.getString("pref_user_name", "");
		String type = preferences.getString("pref_user_type", "");
		// Goes on only when a user name was saved, since the default read above is the empty
		// string.
		if (userName == null || !userName.equals("")) {
            // checkDB also fills the me field as a side effect, and the saved type must equal the
            // registered string, ignoring case.
            if (checkDB() && type != null && type.equalsIgnoreCase(getString(R.string.registered))) {
                Intent intent = new Intent(SignIn.this, MainTab.class);
                startActivity(intent);
                hideKeyboard();
                finish();
            }
        }

		// These calls are reached even when the branch above has already started MainTab and
		// called finish.
		initView();
		loginFacebook();
	}

	public void initView() {
		txtUsername = (EditText) findViewById(R.id.signin_txtUsername);
		TextView tvFacebook	= (TextView) findViewById(R.id.tv_btn_facebook);
		TextView tvNoAct	= (TextView) findViewById(R.id.no_act);
		txtPassword = (EditText) findViewById(R.id.signin_txtPassword);
		Button btnSignIn = (Button) findViewById(R.id.signin_btnSignIn);
		tvForgotPassword = (TextView) findViewById(R.id.tv_forgotpassword);
		TextView tvSignUp = (TextView) findViewById(R.id.tv_signup);
		txtPassword.addTextChangedListener(myTextWatcher);
        LinearLayout viewFacebook = (LinearLayout) findViewById(R.id.linear_fb_login);

		db = new DbHandler(this);

		// Labels come from the login entry of language row 0 as a JSON object. getString throws at
		// the first missing key, so labels set before it stay and later ones keep their layout
		// text. The Facebook click listener below is still attached, because it sits after the
		// catch.
		String msgJson = db.getLanguage(0).getLogin();
		try {
			JSONObject loginWording = new JSONObject(msgJson);
			txtUsername.setHint(loginWording.getString("ph_email"));
			txtPassword.setHint(loginWording.getString("ph_password"));
			btnSignIn.setText(loginWording.getString("bt_login"));
			tvForgotPassword.setText(loginWording.getString("lb_forgot_password"));
			tvSignUp.setText(loginWording.getString("lb_signup"));
			tvFacebook.setText(loginWording.getString("bt_login_with_facebook"));
			tvNoAct.setText(loginWording.getString("lb_sign_up"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // A tap on the Facebook row runs login(), which asks for public_profile and email and then
        // fetches the profile.
        viewFacebook.setOnClickListener(v -> {
            SignIn.this.login();
        });
	}

	public void signIn(View v) {
		// validate shows its own alert on empty input, so nothing is sent then.
		if (validate()) {
			// A plain sign-in, even after a Facebook sign-up was tried on this screen.
			status = 0;
			// Fills the placeholders of Constants.OLD_MSG in order. User text is escaped with
			// htmlEncode, so characters such as < or & cannot break the message. The country falls
			// back to "TH" when none is saved.
			String param = String.format(Constants.OLD_MSG,
					"ilertu.user-sign-in",
					Utils.getDeviceId(this), TextUtils.htmlEncode(txtUsername.getText().toString()),
					TextUtils.htmlEncode(txtPassword.getText().toString()), LanguageHelper.getInstance(this).getDefaultLanguage(),
					preferences.getString("pref_country","TH"), "", AppConstants.APP_ID,
					"");
			// This activity is passed as the listener, so the reply arrives in onRequestCompleted.
			new RequestTask(this, this)
					.execute(new String[] { Constants.URL_SIGN_IN, param });
		}
	}

	public void resetPassword(View v) {
		Intent intent = new Intent(SignIn.this, ResetPassword.class);
		startActivity(intent);
	}

	/**
	 * Asks only for public_profile; the outcome reaches whichever callback is registered on the
	 * current callbackManager.
	 */
	public void signUpFacebook(View v){
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
	}

	public void signUp(View v) {
		Intent intent = new Intent(SignIn.this, SignUp.class);
		startActivity(intent);
	}


	/**
	 * A null reply is ignored with no message. A reply with an errorDesc element anywhere is shown
	 * as an error. A reply with neither errorDesc nor user does nothing. A parse failure, or any
	 * exception inside, ends in the connection alert.
	 */
	public void onRequestCompleted(String s) {
		if (s != null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(s));
				Document doc = documentBuilder.parse(is);

				NodeList errorNode = doc.getElementsByTagName("errorDesc");
				if (errorNode.getLength() > 0) {
					Utils.alertError(this, doc, mAlertDialog);
				} else {
					NodeList userNodes = doc.getElementsByTagName("user");
					if (userNodes.getLength() > 0) {
						// Only the first user element is used.
						Element e = (Element) userNodes.item(0);
						// status is 1 only after signUpFacebook has sent its request, and signIn
						// sets it back to 0, so this branch handles the Facebook sign-up reply.
						if (status == 1) {
							NodeList foreignerList = e.getElementsByTagName("foreigner");
							// Example: foreigner "Y" and phone "" call upDateDatamanager with
							// false and then open SignUpFacebook; foreigner "Y" and phone "0812"
							// call it with true only.
							String foreigner = foreignerList.getLength() > 0 ? foreignerList.item(0).getTextContent() : null;
							String phone = e.getElementsByTagName("phone")
									.item(0).getTextContent();
							// Both foreigner and phone must be non-blank to count as a finished
							// profile. Otherwise the user is saved and SignUpFacebook opens with
							// the Graph JSON. A missing foreigner element counts as blank; a missing
							// phone element makes item(0) null, and the catch below swallows it.
							if (foreigner != null
									&& !foreigner.trim().equals("")) {
								if (phone != null && !phone.trim().equals("")) {
									upDateDatamanager(e, true);
								} else {
									upDateDatamanager(e, false);
									setProfileToView();
								}
							} else {
								upDateDatamanager(e, false);
								setProfileToView();
							}
						} else {
							// A reply to the e-mail and password request is always treated as a
							// finished profile.
							upDateDatamanager(e, true);
						}

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Utils.alert(this, getString(R.string.msg_verify_connection), mAlertDialog);
			}
		}
	}

	/**
	 * Stores the user through Utils.saveInformation, with the flag passed twice, closes the
	 * DataManager, then registers for push and opens Splash, finishing this screen. The Boolean is
	 * unboxed, so a null argument would throw; both callers pass literals.
	 */
	public void upDateDatamanager(Element userNode, Boolean profileComplete) {
		DataManager dm;
		dm = new DataManager(this);
		if (profileComplete) {
			Utils.saveInformation(userNode, preferences, this,dm, true,null, true);
		} else {
			Utils.saveInformation(userNode, preferences,this, dm, false,null, false);
		}

		dm.close();
		PushUtils push = new PushUtils(SignIn.this);
		push.register();
		try {
            Intent intent;
            // BUILD_VARIANT differs from this literal, so the Splash branch is always taken. Class.forName runs
            // only if they are made equal, and a missing class then ends in the catch without
            // navigating.
            if (AppConstants.BUILD_VARIANT.equals("highway_ilertu")) {
                intent = new Intent(SignIn.this, Class.forName("com.welvazo.highwayilu.activity.Splash"));
            } else {
                intent = new Intent(SignIn.this, Splash.class);
            }
            startActivity(intent);
			hideKeyboard();
			finish();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

	}

    private void loginFacebook() {

        // The SDK is initialised before the CallbackManager is created and the callback
        // registered.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        // The tracker's change handler is empty, so token changes have no effect here.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };

        // Read once at creation and only printed.
        accessToken = AccessToken.getCurrentAccessToken();
        System.out.println(accessToken);

        // This first callback only logs or toasts; a successful login here does not fetch a
        // profile or send any request.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.d("Success", "Login");
                System.out.println("Login");
            }

            @Override
            public void onCancel() {
                Toast.makeText(SignIn.this, "Login Cancel", Toast.LENGTH_LONG).show();
                System.out.println("Login Cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(SignIn.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                System.out.println(exception.getMessage());
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so the Facebook SDK can hand the login outcome to the callback on
        // the current callbackManager. After login() runs, that is the manager created there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the named package; a missing package
     * or algorithm is only printed.
     */
    private void debugHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.welvazo.policeilu", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void login(){
        // Replaces the manager made in loginFacebook, so results forwarded by onActivityResult go
        // to the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        try {
            // Logs the Base64 SHA digest of each signing certificate of this package; failures are
            // only logged and do not stop the login.
            PackageInfo info = getPackageManager().getPackageInfo("com.welvazo.baseilertu", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NameNotFoundException:", e.getMessage());

        } catch (NoSuchAlgorithmException e) {
            Log.e("NoSuchAlgorithmExce", e.getMessage());
        }

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Graph reply arrives asynchronously, so signUpFacebook runs later on the
                // request's callback.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                        Log.i("LoginActivity",
                                response.toString());
                        try {
                            // A failed Graph request hands on no profile.
                            if (jsonObject != null) {
                                signUpFacebook(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                Bundle parameters = new Bundle();
                // signUpFacebook reads id, first_name, last_name, email and gender; the picture is
                // only carried inside the JSON passed on to SignUpFacebook.
                parameters.putString("fields", "id, first_name, last_name, email,picture.type(large),gender");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                System.out.println("cancel");

            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println(exception.toString());
            }
        });


    }

	private void setProfileToView() {
		// The whole Graph JSON travels under the "facebook" extra.
		Intent intent = new Intent(this, SignUpFacebook.class);
		intent.putExtra("facebook", facebookJson);
		startActivity(intent);
	}

	public boolean validate() {
		// Both fields must be non-empty; the text is not trimmed, so a single space passes.
		boolean valid = true;
		if (txtUsername.getText().toString().equals("")
				|| txtPassword.getText().toString().equals("")) {
			txtUsername.requestFocus();
			valid = false;
			// A message key, turned into display text by Utils.Alertmsg in alert.
			msg = "msg_input_username_password";
			alert(msg);
		}
		return valid;
	}
	public void alert(String msg) {
		String text = Utils.Alertmsg(this, msg);
		Utils.alert(this, text, mAlertDialog);
	}

	/**
	 * A field that is missing or fails Utils.isNotNull is sent empty, not with an earlier
	 * profile's value.
	 */
	public void signUpFacebook(JSONObject object) throws JSONException {
            // Kept so setProfileToView can pass the raw profile on if the reply shows an
            // unfinished profile.
            facebookJson = object.toString();
            firstname = lastname = gender = fbId = "";
                String xml = "";
                // Without an e-mail from Facebook, a placeholder address is built from the Facebook id
                if(object.has("email")){
                    if (object.getString("email") != null && !object.getString("email").trim().equals("")) {
                    email = object.getString("email");
                } else {
                    // trim applies only to the literal, so the id is used as given: id "123" gives
                    // "123@app-mail.example".
                    email = object.getString("id") + "@app-mail.example".trim();
                }
                }else{
                    email = object.getString("id") + "@app-mail.example".trim();
                }

        if (object.has("first_name")) {
            if (Utils.isNotNull(object.getString("first_name"))) {
                firstname = object.getString("first_name");
            }
        }
        if (object.has("last_name")) {
            if (Utils.isNotNull(object.getString("last_name"))) {
                lastname = object.getString("last_name");
            }
        }
        if (object.has("gender")) {
            if (Utils.isNotNull(object.getString("gender"))) {
                gender = object.getString("gender");
            }
        }
        if (object.has("id")) {
            if (Utils.isNotNull(object.getString("id"))) {
                fbId = object.getString("id");
            }
        }


                // The request is built by string concatenation. Each Facebook-derived value is
                // escaped with htmlEncode, while device, version, app, language and country values
                // go in as they are.
                xml += "" + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                xml += "<lertParams type=\"ilertu.user-sign-up-facebook\">";
                xml += "	<common>";
                xml += "		<device>";
                // The device type is always "ad".
                xml += "			<deviceType>" + "ad"
                        + "</deviceType>";
                xml += "			<deviceId>" + Utils.getDeviceId(this) + "</deviceId>";
                xml += "			<currentVersion>" + Constants.DEVICE_VERSION
                        + "</currentVersion>";
                xml += "		</device>";
                xml += "		<lastedUpdateDate/>";
                xml += "		<appId>" + AppConstants.APP_ID + "</appId>";
                xml += "		<language>" + LanguageHelper.getInstance(this).getDefaultLanguage() + "</language>";
                // Uses the same "TH" fallback as the plain sign-in.
                xml += "		<country>" + preferences.getString("pref_country","TH") + "</country>";
                xml += "	</common>";
                xml += "	<user>";
                xml += "		<idCard></idCard>";
                xml += "		<name>";
                xml += "			<given>"+ TextUtils.htmlEncode(firstname) +"</given>";
                xml += "			<family>" + TextUtils.htmlEncode(lastname) + "</family>";
                xml += "		</name>";
                xml += "		<gender>"+ TextUtils.htmlEncode(gender) +"</gender>";
                xml += "	<social>";
                xml += "		<facebook>";
                xml += "			<facebookId>" + TextUtils.htmlEncode(fbId) + "</facebookId>";
                xml += "			<facebookEmail>" + TextUtils.htmlEncode(email) + "</facebookEmail>";
                xml += "		</facebook>";
                xml += "	</social>";
                xml += "	</user>";
                xml += "	</lertParams>";
                // Must be set before execute, so the reply is read by the Facebook branch of
                // onRequestCompleted.
                status = 1;
        new RequestTask(SignIn.this, SignIn.this).execute(new String[] { Constants.URL_SIGN_UP_FACEBOOK, xml });

	}

	public boolean checkDB() {
		DataManager dm = new DataManager(this);
		// With no saved id, the lookup uses 0. The result is kept in me, and the method returns
		// true only when a user came back.
		me = dm.getUser(preferences.getLong("pref_user_id", 0));
		if (me != null) {
			return true;
		}
		return false;
	}

	public void hideKeyboard() {
		// Uses the content view's window token to close the soft keyboard; if that view is absent,
		// nothing happens.
		View view = findViewById(android.R.id.content);
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
