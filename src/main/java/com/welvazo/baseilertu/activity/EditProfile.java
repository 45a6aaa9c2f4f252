/*
 * Lets the signed-in user view and edit their profile. On creation it labels the form from the
 * stored language JSON, asks the server for the profile and fills the form from the XML reply. The
 * user edits names, phone, a birthday picked in a date dialog, gender through three buttons and,
 * in one build variant, a foreigner flag; a new photo goes from camera or gallery through cropping
 * into profilePicture. updateProfile validates the form, builds a user XML body and sends it, and
 * onRequestCompleted parses either reply, picking the branch by currentTask. The gender,
 * foreigner, tempFile and profilePicture fields are shared by the listeners, the result handler
 * and the request builder.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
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
import com.welvazo.baseilertu.entity.Language;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EditProfile extends BaseActivity implements AsyncListener {
	ImageView imgProfile,radio_yes,radio_no;
	EditText txtBirthday,firstName,lastName,mobileNo;
	/**
	 * Stays null until a crop finishes; updateProfile uses null to send postType 2 with an empty
	 * image instead of an encoded picture.
	 */
	Bitmap profilePicture = null;
	LinearLayout select_yes,select_no;
	AlertDialog mAlertDialog;
	/**
	 * Holds the photo between changeImage, the camera or gallery result and the crop result, and
	 * is kept across recreation through the saved state.
	 */
	private File tempFile;
	static final int DATE_DIALOG_ID = 0;
	/**
	 * mYear, mMonth and mDay seed the date dialog; mMonth is zero-based like Calendar.MONTH.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	DbHandler db;
	/**
	 * gender and foreigner hold the server's values after loading and the button choices after
	 * clicks; they are written into the update request as they stand.
	 */
	String msg,gender,foreigner =null;
	/**
	 * Never assigned before the first reply, so its default 0 equals GET_PROFILE and the load
	 * reply is parsed as profile data.
	 */
	int currentTask;
	TextView tv_learnmore;

	ArrayAdapter<CharSequence> spinnerAdapter;

	RadioButton rdYes,rdNo;
	Button male,female,not;
	Spinner spinnerGender;
	private static final int GET_PROFILE = 0, UPDATE_PROFILE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before initView so a crop result arriving after recreation still finds the
		// picture's file.
		if (savedInstanceState != null) {
			tempFile = (File) savedInstanceState.getSerializable("tempFile");
		}
		// Must run before getProfile, because it loads preferences, which the request is built
		// from.
		initView();

		imgProfile = (ImageView) findViewById(R.id.profile_imageViewPhoto);
		Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera);
		// Shows the rounded camera icon as a placeholder until the server's image or a cropped
		// photo replaces it.
		imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(EditProfile.this, original));

		txtBirthday = (EditText) findViewById(R.id.profile_txtBirthday);

		// get the current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		txtBirthday.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch; showDialog reuses the
				// dialog built the first time by onCreateDialog.
				v.performClick();

				showDialog(DATE_DIALOG_ID);
				return false;
			}
		});

		getProfile();
	}

	/**
	 * Opens MainTab without finishing this activity.
	 */
	public void signUp(View v){
		startActivity(new Intent(EditProfile.this, MainTab.class));
	}

	public void changeImage(View v) {
		// Does nothing unless the camera permission check passes.
		if (permissions.checkPermissionsCamera()) {
			// A fresh temp file is made for each attempt, and all later result steps use it.
			tempFile = ImageUtils.getTempFile(this);
			Uri outputFileUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				outputFileUri = FileProvider.getUriForFile(this, AppConstants.FILE_PROVIDER_AUTHORITY,tempFile);
			} else {
				outputFileUri = Uri.fromFile(tempFile);
			}
			ImageUtils.showImageOptions(this, mAlertDialog, outputFileUri);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or gallery can outlast this activity; the picture's file must come back.
		outState.putSerializable("tempFile", tempFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop step leaves tempFile and profilePicture as they
		// were.
		if (resultCode == RESULT_CANCELED)
			return;

		switch (requestCode) {
		// picture taken with the camera
		case ImageUtils.TAKE_PICTURE: {
			ImageUtils.cropImage(EditProfile.this, tempFile);
			break;
		}

		// picture picked from the gallery
		case ImageUtils.SELECT_PICTURE: {
			try {

				// The gallery picture is copied into tempFile so the crop step works on the same
				// file as a camera shot.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				if (inputStream != null) {
					FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
					ImageUtils.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					ImageUtils.cropImage(EditProfile.this, tempFile);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		// cropped picture
		case ImageUtils.CROP_IMAGE: {
			// show pic
			Bitmap original = BitmapFactory.decodeFile(tempFile.getPath());
			// The rounded image is shown while a 600 by 600 copy is kept for upload; the file is
			// deleted once the bitmap is in memory.
			imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(EditProfile.this, original));
			profilePicture = ImageUtils.resizeImage(original, 600, 600);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			break;
		}
		default:
			break;
		}
	}

	public void getProfile() {
		// Sends an empty body; the reply arrives in onRequestCompleted with currentTask still 0.
		String request = Utils.generateOldRequest("ilertu.user-get",EditProfile.this,preferences,"");
		new RequestTask(EditProfile.this,EditProfile.this).execute(Constants.URL_GET_PROFILE, request);
	}

	public void updateProfile(View v) {
		if (validate()) {
			Utils.hideKeyboard(this);
			String request = "", user = "";
			// Text fields are HTML-encoded so characters such as & or < do not break the XML; the
			// id comes from preferences and is 0 when none is stored.
			user += "	<user id=\"" + preferences.getLong("pref_user_id", 0) +"\">";
			user += "		<idCard></idCard>";
			user += "		<name>";
			user += "			<given>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.profile_txtFirstName)).getText().toString()) + "</given>";
			user += "			<family>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.profile_txtLastName)).getText().toString()) + "</family>";
			user += "		</name>";
			user += "		<gender>" + gender + "</gender>";
			user += "		<phone>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.profile_txtMobileNo)).getText().toString()) + "</phone>";
			user += "		<birthday>" + TextUtils.htmlEncode(txtBirthday.getText().toString()) + "</birthday>";


			if(profilePicture != null){
				String images = "";
				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// The picture is sent as a Base64 PNG; if compressing fails the imageSource is
					// empty but postType is still 1.
					profilePicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					images = Base64.encodeToString(byteArray, Base64.DEFAULT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				user += "		<image>";
				user += "			<imageSource>" + images + "</imageSource>";
				user += "			<postType>1</postType>";
				user += "		</image>";
			}
			else{
				user += "		<image>";
				user += "			<imageSource></imageSource>";
				user += "			<postType>2</postType>";
				user += "		</image>";
			}
			// only the police build sends the foreigner flag
			if(AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
				// The flag is sent only when it is exactly "true" or "false", so an untouched or
				// unrecognised value leaves the element out.
				if(foreigner != null){
					if(foreigner.equals("true")){
						user += "		<foreigner>true</foreigner>";
					}else if(foreigner.equals("false")){
						user += "		<foreigner>false</foreigner>";
					}
				}
			}
			user += "	</user>";
			request = Utils.generateOldRequest("ilertu.user-update", EditProfile.this, preferences, user);
			RequestTask requestTask = new RequestTask(EditProfile.this,EditProfile.this,"");
			requestTask.setShowProgressDialog(true);
			requestTask.setProgressDialogMessage(Utils.Alertmsg(this, "msg_update_profile_waiting"));
			// Set before execute so the reply is parsed by the update branch.
			currentTask = UPDATE_PROFILE;
			requestTask.execute(Constants.URL_UPDATE_PROFILE, request);
		}
	}

	@Override
	public void onRequestCompleted(String result) {
		// A null result is ignored, so nothing is shown to the user.
		if(result == null)
			return;
		if(currentTask == GET_PROFILE || currentTask == UPDATE_PROFILE){
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(result)));
				// An error element anywhere in the reply wins over any user data.
				if(document.getElementsByTagName("error").getLength() > 0){
					Utils.alertError(EditProfile.this, document, mAlertDialog);
				}else{
					NodeList userList = document.getElementsByTagName("user");
					// Only the first user element is read; a reply with none is ignored.
					if(userList.getLength() > 0){
						if(currentTask == GET_PROFILE){
							Element user = (Element) userList.item(0);
							String birthday = "";
							//birthDay
							try {
								// Birthday and image each have their own try, so a missing one
								// does not stop the other fields from being filled.
								birthday = user.getElementsByTagName("birthday").item(0).getTextContent();
							} catch(Exception e) {
								e.printStackTrace();
							}
							txtBirthday.setText(birthday);
							try {
								String sourceImageUrl = user.getElementsByTagName("sourceImageUrl").item(0).getTextContent();
								Log.d("sourceImageUrl", sourceImageUrl);
								// An empty URL leaves the placeholder or a cropped photo in place.
								if(!sourceImageUrl.equals("")) {
									ImageUtils.displayImage(this, imgProfile, sourceImageUrl);
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
							// email
							((TextView) findViewById(R.id.profile_txtEmail)).setHint(user.getElementsByTagName("email").item(0).getTextContent());
							((EditText) findViewById(R.id.profile_txtFirstName)).setText(user.getElementsByTagName("given").item(0).getTextContent());
							((EditText) findViewById(R.id.profile_txtLastName)).setText(user.getElementsByTagName("family").item(0).getTextContent());
							((EditText) findViewById(R.id.profile_txtMobileNo)).setText(user.getElementsByTagName("phone").item(0).getTextContent());
							// gender
							gender = user.getElementsByTagName("gender").item(0).getTextContent();
							// Updates the button look only; the gender field was set on the line
							// before.
							selectGender(gender);

							// If any element read from here up has no match, item(0) is null and
							// the outer catch stops the rest of the fill.
							foreigner = user.getElementsByTagName("foreigner").item(0).getTextContent();
							if(foreigner != null){
								if(foreigner.equals("true")){
									radio_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_active));

								}else if(foreigner.equals("false")){
									radio_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_active));

								}
							}
						} else {
							Element user = (Element) userList.item(0);
							// Stores the returned user, along with the new picture if any, through
							// Utils.saveInformation before the success message.
							Utils.saveInformation(user, preferences, EditProfile.this, dataManager, false, profilePicture,true);
							String msg = Utils.Alertmsg(this,"msg_update_profile_success");
							Log.d("updateprofile", msg);

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditProfile.this);
							// The dialog cannot be cancelled, so the activity finishes only
							// through its OK button.
							alertBuilder.setMessage(msg).setCancelable(false).setPositiveButton(Utils.Common(EditProfile.this,"btn_ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									EditProfile.this.finish();
								}
							});
							mAlertDialog = alertBuilder.create();
							mAlertDialog.show();
						}
					}
				}
			} catch (Exception e) {
				// Parse failures are printed and the form is left as it was.
				e.printStackTrace();
			}
		}
	}

	private void selectGender(String gender){
		// Null, empty and "Not Specified" all select the third button; "Male" selects the first;
		// any other value, "Female" included, selects the second.
		if(gender == null || gender.equals("")  || gender.equals("Not Specified")){
			// In every branch the selected button gets text_unactive and a _select background
			// while the others get text_active and plain borders.
			male.setTextColor(getResources().getColor(R.color.text_active));
			female.setTextColor(getResources().getColor(R.color.text_active));
			not.setTextColor(getResources().getColor(R.color.text_unactive));

			male.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_left));
			female.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_center));
			not.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_right_select));

		}else{
			if(gender.equals("Male")){
			   male.setTextColor(getResources().getColor(R.color.text_unactive));
			   female.setTextColor(getResources().getColor(R.color.text_active));
			   not.setTextColor(getResources().getColor(R.color.text_active));

			   male.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_left_select));
			   female.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_center));
			   not.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_right));

			}else {
				male.setTextColor(getResources().getColor(R.color.text_active));
				female.setTextColor(getResources().getColor(R.color.text_unactive));
				not.setTextColor(getResources().getColor(R.color.text_active));

				male.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_left));
				female.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_center_select));
				not.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_right));
			}
		}
	}

	private void initView(){
		// Assigned here because getProfile and updateProfile read preferences after initView.
		preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);
		txtBirthday = (EditText) findViewById(R.id.profile_txtBirthday);
		select_yes = (LinearLayout) findViewById(R.id.select_yes);
		select_no = (LinearLayout) findViewById(R.id.select_no);
		radio_yes = (ImageView) findViewById(R.id.check_yes);
		radio_no = (ImageView) findViewById(R.id.check_no);
		TextView tv_foreigner = (TextView) findViewById(R.id.tv_foreigner);
		tv_learnmore = (TextView) findViewById(R.id.tv_learnmore);
		firstName =(EditText) findViewById(R.id.profile_txtFirstName);
		lastName = (EditText) findViewById(R.id.profile_txtLastName);
		mobileNo = (EditText) findViewById(R.id.profile_txtMobileNo);
		Button updateProfile =(Button) findViewById(R.id.profile_bt_update);
		male =(Button) findViewById(R.id.profile_bt_male);
		female =(Button) findViewById(R.id.profile_bt_female);
		not =(Button) findViewById(R.id.profile_bt_noSpec);
		TextView tv_yes =(TextView) findViewById(R.id.tv_yes);
		TextView tv_no =(TextView) findViewById(R.id.tv_no);
		tv_yes.setText(Utils.Common(this,"btn_yes"));
		tv_no.setText(Utils.Common(this, "btn_no"));
		// Must follow the lookups above, since the listeners are attached to those views.
		setClickListeners();

		db = new DbHandler(this);
		// Labels come from JSON strings stored in language row 0.
		Language myLang = db.getLanguage(0);
		String profile = myLang.getProfile();
		String signup= myLang.getSignUp();
		JSONObject obj = null;
		JSONObject obj2 = null;
		// One try covers every label, so a missing key stops the labels after it; for example,
		// without ph_male, the female, not-specified, foreigner and learn-more texts keep their
		// layout text.
		try {
			obj = new JSONObject(profile);
			obj2 = new JSONObject(signup);

			firstName.setHint(obj.getString("lb_frist_name"));
			lastName.setHint(obj.getString("lb_last_name"));
			mobileNo.setHint(obj.getString("lb_mobile_no"));
			txtBirthday.setHint(obj.getString("lb_brithdate"));
			updateProfile.setText(obj.getString("bt_update"));
			male.setText(obj2.getString("ph_male"));
			female.setText(obj2.getString("ph_female"));
			not.setText(obj2.getString("ph_not_specified"));
			tv_foreigner.setText(obj2.getString("ph_foreigner").trim());
			SpannableString spannableString = new SpannableString(obj2.getString("lb_learn_more"));
			// Underlines the whole text so it reads as a link; its click shows msg_learn_more.
			spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
			tv_learnmore.setText(spannableString);

		}catch (Exception e){
			Log.d("error title","error"+e );
		}

		// the foreigner option is shown only in the police build
		LinearLayout linear_forigner =(LinearLayout) findViewById(R.id.ln_forigner);
		// BUILD_VARIANT is not "police_ilertu", so this condition always holds and the foreigner row is always
		// hidden here.
		if(!AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
			linear_forigner.setVisibility(View.GONE);
		}
	}

	private void setClickListeners(){
		male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				male.setTextColor(getResources().getColor(R.color.text_unactive));
				female.setTextColor(getResources().getColor(R.color.text_active));
				not.setTextColor(getResources().getColor(R.color.text_active));

				male.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_left_select));
				female.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_center));
				not.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_right));
				// Each click listener both restyles the three buttons, matching selectGender, and
				// stores the value later sent as gender.
				gender = "Male";
			}
		});
		female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				male.setTextColor(getResources().getColor(R.color.text_active));
				female.setTextColor(getResources().getColor(R.color.text_unactive));
				not.setTextColor(getResources().getColor(R.color.text_active));

				male.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_left));
				female.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_center_select));
				not.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_right));
				gender = "Female";
			}
		});
		not.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				male.setTextColor(getResources().getColor(R.color.text_active));
				female.setTextColor(getResources().getColor(R.color.text_active));
				not.setTextColor(getResources().getColor(R.color.text_unactive));

				male.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_left));
				female.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_center));
				not.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_right_select));
				gender = "Not Specified";
			}
		});

		// check foreigner true
		select_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				radio_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_unactive));
				radio_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_active));
				// The two rows act as one radio group: each sets its own icon active, the other
				// inactive, and stores "true" or "false".
				foreigner = "true";
			}
		});
		// check foreigner false
		select_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				radio_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_unactive));
				radio_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_register_radio_active));
				foreigner = "false";

			}
		});
		tv_learnmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert("msg_learn_more");
			}
		});
	}

	@Override
	protected int getLayoutId() {
		// act_editprofile holds every view id this activity looks up.
		return R.layout.act_editprofile;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The id is ignored, so every dialog id gets a date picker.
		DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		// The maximum date is the moment of creation, so a future birthday cannot be picked.
		dialog.getDatePicker().setMaxDate(new Date().getTime());
		return dialog;
	}

	// The callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Saved so the next opening starts at the chosen date.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	private void updateDisplay() {
		// Writes day/month/year with two-digit day and month; for example 1990, month 2, day 7
		// becomes 07/03/1990 because the month is zero-based.
		txtBirthday.setText(new StringBuilder()
				.append(padZero(mDay)).append("/")
				.append(padZero(mMonth + 1)).append("/")
				.append(mYear));
	}

	public String  padZero(int num){
		// One-digit values get a leading zero, for example 5 becomes 05 while 12 stays 12; a
		// negative such as -5 has two characters and is not padded.
		if(String.valueOf(num).length() == 1){
			return "0" + String.valueOf(num);
		}else{
			return String.valueOf(num);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Closes any open alert so it is not left on a window that is going away.
		if(mAlertDialog != null)
			mAlertDialog.dismiss();
	}

	@Override
	protected String  getActivityTitle(){
		// Falls back to the sign_in string when the language JSON cannot be read or lacks
		// title_profile.
		String title = this.getString(R.string.sign_in);
		db = new DbHandler(this);
		Language myLang = db.getLanguage(0);
		String profile = myLang.getProfile();
		JSONObject obj = null;
		try {
			obj = new JSONObject(profile);
			title = obj.getString("title_profile");
		}catch (Exception e){
			Log.d("error title","error"+e );
		}
		return title;
	}

	public  boolean validate(){
		// Checks in order and stops at the first failure, focusing that field and showing the
		// message for its key.
		if(firstName.getText().toString().equals("")){
			firstName.requestFocus();
			msg="msg_input_firstname_lastname";
			alert(msg);
			return false;
		}
		if(lastName.getText().toString().equals("")){
			lastName.requestFocus();
			msg="msg_input_firstname_lastname";
			alert(msg);
			return false;
		}
		if(mobileNo.getText().toString().equals("")){
			mobileNo.requestFocus();
			msg="msg_input_mobile";
			alert(msg);
			return false;
		}
		// Counts characters, not digits; for example 12345 fails here with msg_min_length_mobile,
		// while "+33 1 2345" (10 characters) passes.
		if(mobileNo.getText().toString().length() < 10){
			mobileNo.requestFocus();
			msg="msg_min_length_mobile";
			alert(msg);
			return false;
		}

		return true;
	}

	public void alert (String msg)
	{
		// Turns the message key into text through Utils.Alertmsg and shows it through Utils.alert
		// with mAlertDialog.
		Utils.alert(this, Utils.Alertmsg(this, msg), mAlertDialog);
	}

}
