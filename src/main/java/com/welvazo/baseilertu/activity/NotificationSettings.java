/*
 * Shows three notification switches (sound, vibration, LED) and stores each one in the inherited
 * preferences under its own key. onCreate reads the stored flags and turns each into the
 * visibility of a check image. It then wires each row so a tap flips the flag, redraws the image
 * and writes the new value at once. initView and getActivityTitle then replace the labels and the
 * screen title with text from the language record's settings JSON.
 */
package com.welvazo.baseilertu.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.DbHandler;

import org.json.JSONObject;

public class NotificationSettings extends BaseActivity {
	RelativeLayout layoutSound, layoutVibrate, layoutLED;
	ImageView imgSound, imgVibate, imgLED;
	boolean wSound, wVibrate, wLED;
	
	TextView tvSound,tvVibrate,tvLed;
	DbHandler db;
	@Override
	protected int getLayoutId() {
		return R.layout.act_notification_settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutSound = (RelativeLayout) findViewById(R.id.noti_sound);		
		layoutVibrate = (RelativeLayout) findViewById(R.id.noti_vibrate);
		layoutLED = (RelativeLayout) findViewById(R.id.noti_led);

		imgSound = (ImageView) findViewById(R.id.noti_sound_selected);		
		imgVibate = (ImageView) findViewById(R.id.noti_vibrate_selected);
		imgLED = (ImageView) findViewById(R.id.noti_led_selected);		

		// An absent key reads as true, so a fresh install shows all three checks, and the first
		// tap on a row writes false.
		wSound = preferences.getBoolean("pref_notification_sound", true);
		wVibrate = preferences.getBoolean("pref_notification_vibrate", true);
		wLED = preferences.getBoolean("pref_notification_led", true);

		// INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift
		// when the check toggles.
		if (wSound)
			imgSound.setVisibility(View.VISIBLE);
		else
			imgSound.setVisibility(View.INVISIBLE);
		

		if (wVibrate)
			imgVibate.setVisibility(View.VISIBLE);
		else
			imgVibate.setVisibility(View.INVISIBLE);

		if (wLED)
			imgLED.setVisibility(View.VISIBLE);
		else
			imgLED.setVisibility(View.INVISIBLE);

		// One editor is shared by all three listeners; each apply() saves that tap's change
		// asynchronously, so taps on different rows need no ordering.
		final SharedPreferences.Editor editor = preferences.edit();

		layoutSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wSound = !wSound;
				if (wSound)
					imgSound.setVisibility(View.VISIBLE);
				else
					imgSound.setVisibility(View.INVISIBLE);
				editor.putBoolean("pref_notification_sound", wSound);
				editor.apply();
			}
		});

		layoutVibrate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wVibrate = !wVibrate;
				if (wVibrate)
					imgVibate.setVisibility(View.VISIBLE);
				else
					imgVibate.setVisibility(View.INVISIBLE);
				
				editor.putBoolean("pref_notification_vibrate", wVibrate);
				editor.apply();
			}
		});
		
		layoutLED.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wLED = !wLED;
				if (wLED)
					imgLED.setVisibility(View.VISIBLE);
				else
					imgLED.setVisibility(View.INVISIBLE);
				
				editor.putBoolean("pref_notification_led", wLED);
				editor.apply();
			}
		});
		
		
		// Runs after the listeners are attached; the labels come only from the JSON and keep the
		// layout's text if parsing fails.
		initView();
	}
	
	private void initView(){
		tvSound=(TextView)findViewById(R.id.tv_sound);
		tvVibrate=(TextView)findViewById(R.id.tv_vibrate3);
		tvLed=(TextView)findViewById(R.id.tv_led);
		
		db = new DbHandler(this);
    	String strLanguage = db.getLanguage(0).getSetting();
    	// Any failure, such as bad JSON or a missing key, lands in the catch and is only logged.
    	// Labels set before the failing key keep their new text: a missing "ph_led" still leaves
    	// sound and vibrate translated.
    	try {
			JSONObject json = new JSONObject(strLanguage);
			tvSound.setText(json.getString("ph_sound"));
			tvVibrate.setText(json.getString("ph_vibrate"));
			tvLed.setText(json.getString("ph_led"));
		} catch (Exception e) {
			Log.d("error title", "error" + e);
		}
	}
	
	@Override
	protected String getActivityTitle() {
		db = new DbHandler(this);
		// This resource string stays as the title when the JSON cannot supply
		// "title_notification".
		String mytitle = getString(R.string.sign_up);
		String strLanguage = db.getLanguage(0).getSetting();
		try {

			JSONObject json = new JSONObject(strLanguage);
			mytitle = json.getString("title_notification");

		} catch (Exception e) {
			Log.d("error title", "error" + e);

		}
		return mytitle;

	}

}
