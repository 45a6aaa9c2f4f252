/*
 * Runs a sign-up screen that collects email, password, name, mobile number, birthday, gender, an
 * optional profile photo and, in the police_ilertu build variant only, a foreigner flag. It
 * validates the form, builds an XML request and posts it through RequestTask. onRequestCompleted
 * then parses the XML reply, saves the returned user, registers for push and opens MainTab. The
 * click listeners and image results write the shared fields gender, foreigner and profilePicture,
 * which signUp reads when it builds the request. The photo runs through changeImage, then
 * onActivityResult for the camera or gallery, and ends in the crop result.
 */
package com.welvazo.baseilertu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.GuestActivity;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.permission.Permissions;
import com.welvazo.baseilertu.entity.LanguageHelper;
import com.welvazo.baseilertu.push.PushUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignUp extends GuestActivity implements AsyncListener {
    /**
     * Passed to showDialog. onCreateDialog ignores its id argument and always builds the birthday
     * picker.
     */
    private static final int DATE_DIALOG_ID = 0;
    /**
     * Opened in initView. signUp reads pref_country from it, and onRequestCompleted hands it to
     * Utils.saveInformation.
     */
    SharedPreferences preferences;
    /**
     * Handed to every Utils.alert call and to ImageUtils.showImageOptions.
     */
    AlertDialog mAlertDialog;
    /**
     * Stays null until a crop result arrives. While it is null, signUp sends an empty image with
     * postType 2.
     */
    Bitmap profilePicture = null;
    ImageView imgProfile;
    EditText txtBirthday;
    ImageView radio_yes, radio_no;
    EditText email, pass, passConfirm, firstName, lastName, mobileNo;
    /**
     * Holds the birthday date, seeded with today in onCreate and overwritten by the picker. mMonth
     * is zero-based like Calendar, so January is 0.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Created in changeImage and kept across recreation through the "tempFile" bundle key. It
     * receives the camera or gallery image, is the crop source, and is deleted once the cropped
     * bitmap has been decoded.
     */
    private File tempFile;
    private DbHandler db;
    /**
     * Stays "" until a gender button is tapped. validate does not check it, so an empty gender
     * element is sent if no button was tapped.
     */
    String gender = "", msg;
    Permissions permissions;
    Button sigup, male, female, not;
    /**
     * Defaults to false and is toggled by the yes and no rows in setClick.
     */
    Boolean foreigner = false;
    TextView tv_learnmore;
    LinearLayout select_yes, select_no;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the temp file path so that a camera, gallery or crop result delivered after
        // recreation still finds its file.
        if (savedInstanceState != null) {
            tempFile = (File) savedInstanceState.getSerializable("tempFile");
        }
        initView();

        db = new DbHandler(this);
        String title;
        // getSignUp returns a JSON string of localized wording. Any failure, such as bad JSON, a
        // missing title_sign_up key or a null action bar, is only logged and leaves the default
        // title.
        title = db.getLanguage(0).getSignUp();
        try {
            JSONObject localData = new JSONObject(title);
            title = localData.getString("title_sign_up");
            getActionBar().setTitle(title);
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }

        // Shows a rounded camera icon as a placeholder until onActivityResult replaces it with the
        // cropped photo.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera);
        imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(this, bitmap));
        // Seeds the date picker with today's date, so its first opening lands on today.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // A touch listener opens the picker on any touch, including the first one that would
        // otherwise only focus the field. performClick keeps accessibility click handling, which
        // is what the SuppressLint covers. Returning false lets the EditText keep processing the
        // event.
        txtBirthday.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                showDialog(DATE_DIALOG_ID);
                return false;
            }
        });

        // Foreigner option is only shown in the police build flavor
        {
            // Only the police_ilertu variant shows this row. initView hides a second container,
            // ln_forigner, under the same condition.
            if (AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
                findViewById(R.id.ll_foreigner).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_foreigner).setVisibility(View.GONE);
            }
        }


        // Used by changeImage to gate the photo flow on camera permission.
        permissions = new Permissions(this);
    }

    /**
     * Looks up every view, localizes labels and wires listeners. The localized text comes from the
     * same signUp JSON used for the title, except the yes and no labels, which come from
     * Utils.Common.
     */
    private void initView() {
        preferences = getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        imgProfile = (ImageView) findViewById(R.id.signup_imageViewPhoto);
        txtBirthday = (EditText) findViewById(R.id.signup_txtBirthday);
        select_yes = (LinearLayout) findViewById(R.id.select_yes);
        select_no = (LinearLayout) findViewById(R.id.select_no);
        radio_yes = (ImageView) findViewById(R.id.check_yes);
        radio_no = (ImageView) findViewById(R.id.check_no);
        email = (EditText) findViewById(R.id.signup_txtEmail);
        pass = (EditText) findViewById(R.id.signup_txtPassword);
        passConfirm = (EditText) findViewById(R.id.signup_txtConfirmPassword);
        firstName = (EditText) findViewById(R.id.signup_txtFirstName);
        lastName = (EditText) findViewById(R.id.signup_txtLastName);
        mobileNo = (EditText) findViewById(R.id.signup_txtMobileNo);
        sigup = (Button) findViewById(R.id.signup_btnSignUp);
        male = (Button) findViewById(R.id.bt_male);
        female = (Button) findViewById(R.id.bt_female);
        not = (Button) findViewById(R.id.bt_noSpec);
        TextView tv_forigner = (TextView) findViewById(R.id.tv_foreigner);
        tv_learnmore = (TextView) findViewById(R.id.tv_learnmore);
        TextView tv_radio_yes = (TextView) findViewById(R.id.tv_yes);
        TextView tv_radio_no = (TextView) findViewById(R.id.tv_no);
        tv_radio_yes.setText(Utils.Common(SignUp.this, "btn_yes"));
        tv_radio_no.setText(Utils.Common(SignUp.this, "btn_no"));
        // Must run after every field above is assigned, because the listeners it creates read
        // male, female, not, the radio views and tv_learnmore.
        setClick();

        db = new DbHandler(this);
        String signUpWording = db.getLanguage(0).getSignUp();

        // All labels share one try block, so the first missing key stops the loop. For example, if
        // ph_male is absent, the male, female, not, foreigner and learn-more texts keep their
        // layout defaults, while the labels set earlier are already localized.
        try {
            JSONObject localData = new JSONObject(signUpWording);
            sigup.setText(localData.getString("lb_sign_up"));
            email.setHint(localData.getString("ph_email"));
            pass.setHint(localData.getString("ph_password"));
            passConfirm.setHint(localData.getString("ph_confirm_password"));
            firstName.setHint(localData.getString("ph_first_name"));
            lastName.setHint(localData.getString("ph_last_name"));
            mobileNo.setHint(localData.getString("ph_mobile_no"));
            txtBirthday.setHint(localData.getString("ph_birthdate"));
            male.setText(localData.getString("ph_male"));
            female.setText(localData.getString("ph_female"));
            not.setText(localData.getString("ph_not_specified"));

            // Trimmed so stray whitespace in the stored wording does not shift the label.
            String forigner = localData.getString("ph_foreigner").trim();
            tv_forigner.setText(forigner);

            // Underlines the whole text, from 0 to its length, so it reads like a link. Its tap is
            // handled in setClick.
            SpannableString content = new SpannableString(localData.getString("lb_learn_more"));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tv_learnmore.setText(content);
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }

        // Hidden outside the police_ilertu variant, matching the ll_foreigner row handled in
        // onCreate.
        LinearLayout ln_forigner = (LinearLayout) findViewById(R.id.ln_forigner);
        if (!AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
            ln_forigner.setVisibility(View.GONE);

        }
    }

    /**
     * The three gender buttons act as a segmented control. The chosen button gets the
     * text_unactive colour and its _select border, and the other two are reset to their normal
     * border and text_active colour. gender receives the English value that is later sent as is.
     */
    public void setClick() {
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                male.setTextColor(getResources().getColor(R.color.text_unactive));
                female.setTextColor(getResources().getColor(R.color.text_active));
                not.setTextColor(getResources().getColor(R.color.text_active));
                male.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_left_select));
                female.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_center));
                not.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_right));
                gender = "Male";
            }
        });

        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                male.setTextColor(getResources().getColor(R.color.text_active));
                female.setTextColor(getResources()
                        .getColor(R.color.text_unactive));
                not.setTextColor(getResources().getColor(R.color.text_active));
                male.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_left));
                female.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_center_select));
                not.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_right));
                gender = "Female";
            }
        });

        not.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                male.setTextColor(getResources().getColor(R.color.text_active));
                female.setTextColor(getResources()
                        .getColor(R.color.text_active));
                not.setTextColor(getResources().getColor(R.color.text_unactive));
                male.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_left));
                female.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_center));
                not.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_right_select));
                gender = "Not Specified";

            }
        });

        // The yes and no rows behave as a radio pair: each swaps the two indicator drawables and
        // sets foreigner, which signUp reads only in the police_ilertu variant.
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

        // Shows the localized msg_learn_more text through alert().
        tv_learnmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert("msg_learn_more");
            }
        });

    }

    /**
     * Has the View parameter that Android click handlers declared in layouts require, and simply
     * delegates to signUp().
     */
    public void signUp(View v) {
        signUp();
    }

    /**
     * Sends nothing unless validate passes. It then builds the request body by string
     * concatenation and posts it asynchronously. The reply arrives in onRequestCompleted, not
     * here.
     */
    public void signUp() {
        if (validate()) {
            // Reads the same widgets as the pass and passConfirm fields, looked up again by id.
            String password = ((EditText) findViewById(R.id.signup_txtPassword))
                    .getText().toString();
            String confirmPassword = ((EditText) findViewById(R.id.signup_txtConfirmPassword))
                    .getText().toString();
            if (password.equals(confirmPassword)) {
                // The body has a common block with device, app, language and country, and a user
                // block. User-typed values pass through TextUtils.htmlEncode so markup characters
                // are escaped; for example, a first name "A&B" is sent as "A&amp;B". Gender,
                // device id, language and country are inserted without encoding.
                String szXMLRequest = "";
                szXMLRequest += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                szXMLRequest += "<lertParams type=\"ilertu.user-sign-up\">";
                szXMLRequest += "\t<common>";
                szXMLRequest += "\t\t<device>";
                szXMLRequest += "\t\t\t<deviceType>ad</deviceType>";
                szXMLRequest += "\t\t\t<deviceId>" + Utils.getDeviceId(this) + "</deviceId>";
                szXMLRequest += "\t\t\t<currentVersion>" + Constants.DEVICE_VERSION + "</currentVersion>";
                szXMLRequest += "\t\t</device>";
                szXMLRequest += "\t\t<lastedUpdateDate/>";
                szXMLRequest += "\t\t<appId>TOURISTPOLICE</appId>";
                szXMLRequest += "\t\t<language>" + LanguageHelper.getInstance(this).getDefaultLanguage() + "</language>";
                // Falls back to "TH" when no country has been stored under pref_country.
                szXMLRequest += "\t\t<country>" + preferences.getString("pref_country", "TH") + "</country>";
                szXMLRequest += "\t</common>";
                szXMLRequest += "\t<user>";
                szXMLRequest += "\t\t<idCard></idCard>";
                szXMLRequest += "\t\t<name>";
                szXMLRequest += "\t\t\t<given>"
                        + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtFirstName))
                        .getText().toString());
                szXMLRequest += "</given>";
                szXMLRequest += "\t\t\t<family>"
                        + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtLastName))
                        .getText().toString());
                szXMLRequest += "</family>";
                szXMLRequest += "\t\t</name>";
                // Sends "Male", "Female", "Not Specified" or "" as set by the gender buttons.
                szXMLRequest += "\t\t<gender>" + gender + "</gender>";
                szXMLRequest += "\t\t<phone>"
                        + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtMobileNo))
                        .getText().toString());
                szXMLRequest += "</phone>";
                // Sends the dd/MM/yyyy text written by updateDisplay, or whatever is in the field
                // if the picker was never used.
                szXMLRequest += "\t\t<birthday>"
                        + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtBirthday))
                        .getText().toString());
                szXMLRequest += "</birthday>";
                szXMLRequest += "\t\t<authen>";
                szXMLRequest += "\t\t\t<username>"
                        + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtEmail))
                        .getText().toString());
                szXMLRequest += "</username>";
                szXMLRequest += "\t\t\t<password>"
                        + TextUtils.htmlEncode(password);
                szXMLRequest += "</password>";
                szXMLRequest += "\t\t</authen>";

                // A picture is sent as PNG, where the quality value 100 has no effect because PNG
                // is lossless. Base64.DEFAULT wraps the encoded text in lines of 76 characters. If
                // compression throws, imageSource stays empty but postType is still 1.
                if (profilePicture != null) {
                    String imageSource = "";
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        profilePicture.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] imageBytes = baos.toByteArray();
                        imageSource = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    szXMLRequest += "\t\t<image>";
                    szXMLRequest += "\t\t\t<imageSource>" + imageSource + "</imageSource>";
                    szXMLRequest += "\t\t\t<postType>" + "1" + "</postType>";
                    szXMLRequest += "\t\t</image>";
                } else {
                    szXMLRequest += "\t\t<image>";
                    szXMLRequest += "\t\t\t<imageSource>" + "" + "</imageSource>";
                    szXMLRequest += "\t\t\t<postType>" + "2" + "</postType>";
                    szXMLRequest += "\t\t</image>";
                }


                // Foreigner flag is only sent in the police build flavor
                {
                    // The foreigner element is added only in the police_ilertu variant. In other
                    // builds the user block ends after the image.
                    if (AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
                        if (foreigner != null) {
                            if (foreigner) {
                                szXMLRequest += "\t\t<foreigner>true</foreigner>";
                            } else {
                                szXMLRequest += "\t\t<foreigner>false</foreigner>";
                            }
                        }
                    }
                }

                szXMLRequest += "\t</user>";
                szXMLRequest += "\t</lertParams>";
                // This activity is both the context and the AsyncListener. The task shows a
                // localized waiting dialog and is executed with the URL and the body as its two
                // arguments.
                RequestTask requestTask = new RequestTask(this, this, "");
                String txtWait = Utils.Alertmsg(this, "msg_register_waiting");
                requestTask.setProgressDialogMessage(txtWait);
                requestTask.setShowProgressDialog(true);
                String[] arr = {Constants.URL_SIGN_UP,
                        szXMLRequest};
                requestTask.execute(arr);

            } else {
                // This message comes from the app's string resources, while validate's messages go
                // through alert() and Utils.Alertmsg.
                Utils.alert(this, getString(R.string.confirm_password_mismatched), mAlertDialog);
            }
        }
    }

    public void changeImage(View v) {
        if (permissions.checkPermissionsCamera()) {
            tempFile = ImageUtils.getTempFile(this);
            Uri tempUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tempUri = FileProvider.getUriForFile(this, AppConstants.FILE_PROVIDER_AUTHORITY, tempFile);
            } else {
                tempUri = Uri.fromFile(tempFile);
            }

            ImageUtils.showImageOptions(this, mAlertDialog, tempUri);

        }
    }

    /**
     * Pairs with the restore in onCreate under the same "tempFile" key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera or gallery can outlast this activity; the picture's file must come back.
        outState.putSerializable("tempFile", tempFile);
    }

    /**
     * A cancelled result returns early and keeps any earlier picture. A camera shot goes straight
     * to crop; a gallery pick is first copied into tempFile and then cropped; a crop result
     * becomes the profile picture. Any other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
        /*
         * Camera
         */
            case ImageUtils.TAKE_PICTURE:
                ImageUtils.cropImage(SignUp.this, tempFile);
                break;

            /*
             * Gallery
             */
            case ImageUtils.SELECT_PICTURE:

                try {
                    // The gallery picture is copied into tempFile because cropImage works from
                    // that file. If openInputStream returns null, nothing happens. Exceptions are
                    // only printed, and the previous picture stays.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    if (inputStream != null) {
                        FileOutputStream fileOutputStream = new FileOutputStream(
                                tempFile);
                        ImageUtils.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        ImageUtils.cropImage(SignUp.this, tempFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            /*
             * Crop
             */
            case ImageUtils.CROP_IMAGE:
                // The rounded full-size bitmap goes on screen, while the stored copy is resized to
                // 600 by 600 for upload. The temp file is deleted after decoding, so the in-memory
                // bitmap is the only remaining copy.
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(this, bitmap));
                profilePicture = ImageUtils.resizeImage(bitmap, 600, 600);
                if (tempFile.exists())
                    tempFile.delete();
                break;
        }
    }

    /**
     * showDialog caches the dialog it creates, so this runs once per activity instance, and later
     * openings reuse the same picker with its last selection. Setting the maximum date to now
     * prevents future birthdays.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                mDateSetListener, mYear, mMonth, mDay);
        Date date = new Date();
        datePickerDialog.getDatePicker().setMaxDate(date.getTime()); //  Maximum date is now
        return datePickerDialog;
    }

    /**
     * Stores the chosen date and rewrites the birthday field. monthOfYear is zero-based like
     * Calendar.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };

    /**
     * Formats the date as dd/MM/yyyy, adding 1 to the zero-based month. For example, 5 March 1990
     * arrives as day 5, month 2, year 1990 and becomes "05/03/1990".
     */
    private void updateDisplay() {
        txtBirthday.setText(new StringBuilder()
                .append(padZero(mDay)).append("/")
                .append(padZero(mMonth + 1)).append("/").append(mYear));
    }

    /**
     * Pads by the length of the decimal string: 7 becomes "07" and 12 stays "12". A negative
     * number such as -5 already has length 2 and is returned unchanged.
     */
    public String padZero(int num) {
        if (String.valueOf(num).length() == 1) {
            return "0" + String.valueOf(num);
        } else {
            return String.valueOf(num);
        }
    }

    /**
     * A null reply is ignored without a message, and the timeout marker string shows the timeout
     * alert. Any other reply is parsed as XML: an error element shows the server error, and
     * otherwise the first user element is saved. If there is neither an error nor a user element,
     * nothing visible happens.
     */
    @Override
    public void onRequestCompleted(String response) {
        if (response != null && !response.equals(getString(R.string.error_timeout))) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader(
                        response)));

                if (doc.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(this, doc, mAlertDialog);
                } else {
                    NodeList items = doc.getElementsByTagName("user");
                    if (items.getLength() > 0) {
                        Element item = (Element) items.item(0);
                        DataManager dm = new DataManager(this);
                        // Passes profilePicture, which may be null, along with the parsed user
                        // element and the preferences to store.
                        Utils.saveInformation(item, preferences, this, dm, true, profilePicture, true);
                        // The DataManager is opened only for this save and is closed before push
                        // registration.
                        dm.close();

                        new PushUtils(this).register();

                        // The new activity is started without finishing this one, so SignUp stays
                        // in the back stack.
                        startActivity(new Intent(this, MainTab.class));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or save exception ends with the verify-connection alert.
                Utils.alert(this, getString(R.string.msg_verify_connection), mAlertDialog);
            }
        } else {
            if (response != null && response.equals(getString(R.string.error_timeout)))
                Utils.alert(this, getString(R.string.error_timeout_msg), mAlertDialog);
        }
    }

    /**
     * Reads the same title_sign_up key as onCreate. It falls back to the R.string.sign_up resource
     * when the JSON cannot be read or the key is missing.
     */
    @Override
    protected String getActivityTitle() {
        db = new DbHandler(this);
        String title = getString(R.string.sign_up);
        String signUpWording;
        signUpWording = db.getLanguage(0).getSignUp();
        try {
            JSONObject localData = new JSONObject(signUpWording);
            title = localData.getString("title_sign_up");
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        return title;
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Each failure focuses the field
     * and shows the localized message for its key. Password length counts characters, so at least
     * 8 are required. The mobile number must be 10 to 20 characters long, but its content is not
     * checked: "0812345678" passes with exactly 10.
     */
    public boolean validate() {
        if (email.getText().toString().equals("")) {
            email.requestFocus();
            msg = "msg_input_email";
            alert(msg);
            return false;
        } else if (!isEmailValid(email.getText().toString())) {
            email.requestFocus();
            msg = "msg_incorrect_email";
            alert(msg);
            return false;
        } else if (pass.getText().toString().equals("")) {
            pass.requestFocus();
            msg = "msg_input_password";
            alert(msg);
            return false;
        } else if (pass.getText().length() < 8) {
            pass.requestFocus();
            msg = "msg_min_length_password";
            alert(msg);
            return false;
        } else if (!pass.getText().toString().equals(passConfirm.getText().toString())) {
            passConfirm.requestFocus();
            msg = "msg_password_mismathced";
            alert(msg);
            return false;
        } else if (firstName.getText().toString().equals("")) {
            firstName.requestFocus();
            // First name and last name share one message key.
            msg = "msg_input_firstname_lastname";
            alert(msg);
            return false;
        } else if (lastName.getText().toString().equals("")) {
            lastName.requestFocus();
            msg = "msg_input_firstname_lastname";
            alert(msg);
            return false;
        } else if (mobileNo.getText().toString().equals("")) {
            mobileNo.requestFocus();
            msg = "msg_input_mobile";
            alert(msg);
            return false;
        } else if (mobileNo.getText().toString().length() < 10) {
            mobileNo.requestFocus();
            msg = "msg_min_length_mobile";
            alert(msg);
            return false;
        } else if (mobileNo.getText().toString().length() > 20) {
            mobileNo.requestFocus();
            msg = "msg_max_length_mobile";
            alert(msg);
            return false;
        }

        return true;
    }

    /**
     * Looks up the localized text for a message key, then shows it in the shared alert dialog.
     */
    public void alert(String szMessage) {
        String szMsg = Utils.Alertmsg(SignUp.this, szMessage);
        Utils.alert(SignUp.this, szMsg, mAlertDialog);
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
     * Supplies the act_signup layout to GuestActivity.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.act_signup;
    }

}
