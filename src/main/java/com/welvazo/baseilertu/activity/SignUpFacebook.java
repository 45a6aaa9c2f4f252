/*
 * Completes a sign-up from a Facebook profile. The profile arrives as JSON in the intent extra
 * "facebook". It prefills the email field, keeps the name and gender, and, when a picture URL is
 * present, downloads the photo on a background thread. The sign-up button requires a first name
 * and valid email and mobile entries; it then builds an XML user-update body and posts it through
 * RequestTask, with this activity as listener. onRequestCompleted parses the XML reply and either
 * shows the server's error or saves the returned user, opens MainTab and registers for push.
 * Titles, labels and hints come from the stored sign-up wording JSON.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.push.PushUtils;
import com.facebook.login.widget.ProfilePictureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SignUpFacebook extends BaseActivity implements AsyncListener {

    /**
     * Tag written to currentTask just before the update request is executed.
     */
    static final private int UPDATE_PROFILE = 1;
    private static final int DATE_DIALOG_ID = 0;
    TextView tv_learnmore;
    SharedPreferences preferences;
    EditText mobile;
    LinearLayout select_no, select_yes;
    ImageView radio_no, radio_yes;
    EditText email;
    Button male;
    Button female;
    Button not;
    AlertDialog mAlertDialog;
    Bitmap mBitmap;
    JSONObject jsonObject;
    ProfilePictureView profilePictureView;
    /**
     * Stays null until the background download has finished, so updateProfile sends postType 1
     * with the image once it is set and postType 2 with an empty source before that.
     */
    Bitmap profilePicture = null;
    /**
     * fristname gates sign-up: the button does nothing while it is null or empty, which is the
     * case when the profile JSON has no first_name or fails to parse.
     */
    String fristname, lastname, gender, fbId;
    int currentTask;
    String birthdate;
    ImageView imgProfile;
    Button sigup;
    private DbHandler db;
    private File tempFile;
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Starts false and is flipped only by the yes/no rows; it is sent only in the police_ilertu
     * build variant.
     */
    Boolean foreigner = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come before readFacebookProfile, because the profile reader writes into
        // the email field and its download callback into imgProfile.
        initView();
        db = new DbHandler(this);
        readFacebookProfile();

        // A missing key or malformed wording JSON is only logged, and the action bar keeps its
        // current title.
        final String signup = db.getLanguage(0).getSignUp();
        try {

            JSONObject jsObj = new JSONObject(signup);
            String title = jsObj.getString("title_sign_up");

            getActionBar().setTitle(title);
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }

        // The rounded camera icon is the placeholder shown until a downloaded picture replaces it.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera);
        Drawable roundedImage = ImageUtils.getRoundedBitmap(this, icon);

        imgProfile.setImageDrawable(roundedImage);


    }

    /**
     * Binds the views, fills labels and hints from the sign-up wording, hides the foreigner
     * question outside police_ilertu, and attaches click handlers last so every view they touch is
     * already bound.
     */
    private void initView() {
        preferences = getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        imgProfile = (ImageView) findViewById(R.id.signup_imageViewPhoto);
        email = (EditText) findViewById(R.id.signup_txtEmail);
        mobile = (EditText) findViewById(R.id.signup_txtMobileNo);
        select_yes = findViewById(R.id.select_yes);
        select_no = findViewById(R.id.select_no);
        radio_yes = findViewById(R.id.check_yes);
        radio_no = findViewById(R.id.check_no);
        sigup = (Button) findViewById(R.id.signup_btnSignUp);

        db = new DbHandler(this);
        TextView tvForign = (TextView) findViewById(R.id.tv_foreigner);
        tv_learnmore = (TextView) findViewById(R.id.tv_learnmore);

        TextView yes = (TextView) findViewById(R.id.tv_yes);
        TextView no = (TextView) findViewById(R.id.tv_no);

        yes.setText(Utils.Common(this, "btn_yes"));
        no.setText(Utils.Common(this, "btn_no"));

        String signUpWording = db.getLanguage(0).getSignUp();

        // The first missing key throws and skips every later assignment in this block, so those
        // views keep their layout text.
        try {
            JSONObject jsObj = new JSONObject(signUpWording);
            sigup.setText(jsObj.getString("lb_sign_up"));
            email.setHint(jsObj.getString("ph_email"));
            mobile.setHint(jsObj.getString("ph_mobile_no"));



            tvForign.setText(jsObj.getString("ph_foreigner").trim());
            SpannableString content = new SpannableString(jsObj.getString("lb_learn_more"));
            // The span covers index 0 to the full length, so the whole learn-more label is
            // underlined like a link.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tv_learnmore.setText(content);
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }

        LinearLayout layout_forigner =  findViewById(R.id.ln_forigner);
        // Only the police_ilertu build shows the foreigner question; updateProfile mirrors this by
        // always sending false for the other builds.
        if(!AppConstants.BUILD_VARIANT.equals("police_ilertu")){
            layout_forigner.setVisibility(View.GONE);
        }

        setClick();
    }

    @Override
    protected String getActivityTitle() {
        // Starts from the app's sign_up string resource and replaces it only when
        // title_sign_up_facebook parses from the stored wording; on any exception the resource
        // string is returned.
        db = new DbHandler(this);
        String title_appbar;
        title_appbar = getString(R.string.sign_up);

        final String signup = db.getLanguage(0).getSignUp();
        try {

            JSONObject jsObj = new JSONObject(signup);
            title_appbar = jsObj.getString("title_sign_up_facebook");

        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        return title_appbar;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_signup_facebook;
    }

    /**
     * first_name, last_name and gender default to empty strings when absent. A missing id throws
     * JSONException, which skips the email prefill and the picture download.
     */
    public void readFacebookProfile() {

        try {
            jsonObject = new JSONObject(getIntent().getStringExtra("facebook"));

            fristname = (jsonObject.has("first_name")) ? jsonObject.getString("first_name") : "";
            lastname = (jsonObject.has("last_name")) ? jsonObject.getString("last_name") : "";
            gender = (jsonObject.has("gender")) ? jsonObject.getString("gender") : "";
            fbId = jsonObject.getString("id");

            if (jsonObject.has("email")) {
                email.setText(jsonObject.getString("email"));
            }


            if (jsonObject.has("picture")) {

                // The picture is fetched on its own thread because Android rejects network I/O on
                // the main thread. The nested path picture.data.url must exist, or the exception
                // is printed and the placeholder stays.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            String imgUrl = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                            URL url = new URL(imgUrl);
                            InputStream in = url.openConnection().getInputStream();
                            mBitmap = BitmapFactory.decodeStream(in);
                            in.close();

                            // View changes must run on the UI thread. The full bitmap is shown
                            // rounded, while the copy passed through ImageUtils.resizeImage with
                            // 600 by 600 becomes profilePicture, the bitmap that updateProfile
                            // uploads.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Drawable roundedImage = ImageUtils.getRoundedBitmap(SignUpFacebook.this, mBitmap);
                                    imgProfile.setImageDrawable(roundedImage);
                                    profilePicture = ImageUtils.resizeImage(mBitmap, 600, 600);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                thread.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setClick() {

        // The two rows act as a radio pair: each click swaps the active and inactive drawables and
        // sets foreigner to match.
        select_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_unactive));
                radio_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_active));
                foreigner = true;
            }
        });
        select_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_unactive));
                radio_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_active));
                foreigner = false;
            }
        });

        sigup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a first name the click is ignored with no message. With one, validate
                // either shows its first failing alert or lets updateProfile send the request.
                if (fristname != null && !fristname.equals("")) {
                    if (validate()) {
                        updateProfile();
                    }
                }
            }
        });

        tv_learnmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the msg_learn_more text from the alert wording.
                alert("msg_learn_more");
            }
        });

    }

    // Escapes markup characters so user values cannot alter the request XML
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Builds the body from tab-prefixed fragments: an empty authen block, then the user element
     * keyed by pref_user_id (0 when unset), followed by name, email, gender, phone, image and
     * foreigner. Utils.generateFacebookRequest wraps the result, and it is posted to
     * URL_UPDATE_PROFILE.
     */
    public void updateProfile() {

        String xml = "";
        xml += "\t<common>";
        xml += "\t\t<authen>";
        xml += "\t\t    <username>";
        xml += "\t\t    </username>";
        xml += "\t\t    <password>";
        xml += "\t\t    </password>";
        xml += "\t\t</authen>";
        xml += "\t</common>";
        xml += "\t<user id=\"" + preferences.getLong("pref_user_id", 0) + "\">";
        xml += "\t\t<idCard></idCard>";
        xml += "\t\t<name>";
        // escapeXml turns characters such as < and & into entities. lastname and gender are empty
        // strings when the profile lacked them.
        xml += "\t\t\t<given>" + escapeXml(fristname) + "</given>";
        xml += "\t\t\t<family>" + escapeXml(lastname) + "</family>";
        xml += "\t\t</name>";
        xml += "\t\t<email>" + email.getText() + "\t\t</email>";
        xml += "\t\t<gender>" + escapeXml(gender) + "</gender>";
        xml += "\t\t<phone>" + escapeXml(mobile.getText().toString()) + "</phone>";

        String profileImage = "";

        if (profilePicture != null) {

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 75, then Base64.DEFAULT, which wraps
                // lines with newlines. If this fails, the image element is still sent with an
                // empty source but keeps postType 1.
                profilePicture.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byteArray = stream.toByteArray();
               profileImage = Base64.encodeToString(byteArray,Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                profileImage = "";
            }

            xml += "\t\t<image>";
            xml += "\t\t\t<imageSource>" + profileImage + "</imageSource>";
            xml += "\t\t\t<postType>" + "1" + "</postType>";
            xml += "\t\t</image>";

        } else {
            // No downloaded picture: an empty source is sent with postType 2.
            xml += "\t\t<image>";
            xml += "\t\t\t<imageSource></imageSource>";
            xml += "\t\t\t<postType>" + "2" + "</postType>";
            xml += "\t\t</image>";
        }
        if(AppConstants.BUILD_VARIANT.equals("police_ilertu")){
            // foreigner is never assigned null in this class, so police_ilertu builds always emit
            // either true or false.
            if(foreigner != null){
                if(foreigner){
                    xml += "\t\t<foreigner>" + "true" + "</foreigner>";
                }else{
                    xml += "\t\t<foreigner>" + "false" + "</foreigner>";
                }
            }

        }else{
            xml += "\t\t<foreigner>" + "false" + "</foreigner>";
        }

        xml += "\t</user>";

        String request = Utils.generateFacebookRequest("ilertu.user-update", this, preferences, xml);
        RequestTask requestTask = new RequestTask(this, this);
        // currentTask is set before execute, so it already holds UPDATE_PROFILE when the reply
        // arrives.
        currentTask = UPDATE_PROFILE;
        requestTask.execute(Constants.URL_UPDATE_PROFILE, request);
    }

    @Override
    public void onRequestCompleted(String result) {

        // A null result is dropped with no message. Any other result is parsed as XML; an error
        // element goes to Utils.alertError, and otherwise the first user element is examined.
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
                Document document = documentBuilder.parse(is);

                if (document.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(SignUpFacebook.this, document, mAlertDialog);
                } else {
                    NodeList userNodeList = document.getElementsByTagName("user");
                    if (userNodeList.getLength() > 0) {
                        Element user = (Element) userNodeList.item(0);
                        NodeList foreignerList = user.getElementsByTagName("foreigner");
                        String isforeigner = foreignerList.getLength() > 0 ? foreignerList.item(0).getTextContent() : null;
                        // Only a user with a non-blank foreigner element is saved and leads to
                        // MainTab. Without one the screen stays, though push registration below
                        // still runs.
                        if(isforeigner != null && !isforeigner.trim().equals("")){
                            // The user is stored with profilePicture, which is null when no
                            // picture was downloaded, and dataManager is closed straight after.
                            Utils.saveInformation(user, preferences, this, dataManager, false, profilePicture, true);
                            dataManager.close();
                            Intent i = new Intent(this, MainTab.class);
                            startActivity(i);
                        }

                        // Runs for every reply that carries a user element, whether or not the
                        // user was saved above.
                        PushUtils pushUtils= new PushUtils(this);
                        pushUtils.register();
                    }
                }

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with one alert: empty email, email
     * pattern, empty mobile, fewer than 10 characters, more than 20. Example: "089123456" has 9
     * characters and shows msg_min_length_mobile. Any 10 to 20 characters pass, as digits are not
     * checked.
     */
    public boolean validate() {

        if (email.getText().toString().equals("")) {
            email.requestFocus();
            Utils.alert(this, Utils.Alertmsg(this, "msg_input_email"), mAlertDialog);
            return false;
        } else if (!isEmailValid(email.getText().toString())) {
            email.requestFocus();
            Utils.alert(this, Utils.Alertmsg(this, "msg_incorrect_email"), mAlertDialog);
            return false;
        } else if (mobile.getText().toString().equals("")) {
            Utils.alert(this, Utils.Alertmsg(this, "msg_input_mobile"), mAlertDialog);
            return false;
        } else if (mobile.getText().toString().length() < 10) {
            Utils.alert(this, Utils.Alertmsg(this, "msg_min_length_mobile"), mAlertDialog);
            return false;
        } else if (mobile.getText().toString().length() > 20) {
            Utils.alert(this, Utils.Alertmsg(this, "msg_max_length_mobile"), mAlertDialog);
            return false;
        }
        return true;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Looks up msgCode in the alert wording and shows it through the shared mAlertDialog.
     */
    public void alert(String msgCode) {
        Utils.alert(this, Utils.Alertmsg(this, msgCode), mAlertDialog);
    }
}
