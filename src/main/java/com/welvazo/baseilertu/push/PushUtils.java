package com.welvazo.baseilertu.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.List;

public class PushUtils implements AsyncListener {
	private final String TAG = "GCM";
	private Context context;
	SharedPreferences prefs;

	public PushUtils(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
	}

	public void register() {
		String registrationId = getRegistrationId();
		if (registrationId.isEmpty()) {
			registerInBackground();
		} else {
			sendRegistrationIdToBackend(registrationId);
		}
	}

	public void unRegis() {
	}

	private void registerInBackground() {
		FirebaseOptions options = new FirebaseOptions.Builder()
				.setGcmSenderId("YOUR_GCM_SENDER_ID")
				.setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
				.setProjectId("YOUR_FIREBASE_PROJECT_ID")
				.build();

		boolean alreadyRegister = false;

		FirebaseApp firebaseApp = null;
		List<FirebaseApp> apps = FirebaseApp.getApps(context);
		for(FirebaseApp app:apps){
			if(app.getName().equals("fcm")){
				firebaseApp = app;
				alreadyRegister = true;
			}
		}
		if(!alreadyRegister){
			firebaseApp = FirebaseApp.initializeApp(context, options, "fcm");
		}
		FirebaseInstanceId.getInstance(firebaseApp).getInstanceId()
						.addOnSuccessListener((InstanceIdResult result) -> {
							String regId = result.getToken();


							storeRegistrationId(regId);
							sendRegistrationIdToBackend(regId);
							Logger.logInfo("PushInstanceIDService", regId);
						});
	}

	public String getRegistrationId() {
		String registrationId = prefs.getString("pref_registration_id", "");
		if (registrationId.isEmpty()) {
			return "";
		}

		// A registration ID stored under another app version is not used.
		int registeredVersion = prefs.getInt("pref_app_version", Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion(context)) {
			Log.d(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private void storeRegistrationId(String regId) {
		final int appVersion = getAppVersion(context);
		Log.d(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_registration_id", regId);
		editor.putInt("pref_app_version", appVersion);
		editor.apply();
	}

	private void sendRegistrationIdToBackend(String regid) {
		StringBuilder sb = new StringBuilder();
		sb.append("<registrationId>");
		sb.append(regid);
		sb.append("</registrationId>");
		String request = Utils.generateRequest("shoplomo.push-regid", context, prefs, "", sb.toString());
		RequestTask task = new RequestTask(context, this);
		task.setShowProgressDialog(false);
		task.execute(new String[] { Constants.URL_ADD_REGISTRATION_ID, request });
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@Override
	public void onRequestCompleted(String result) {
		Log.d(TAG, "Registration id was sent to server!");
	}

}
