package com.welvazo.baseilertu.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
       startWakefulService(context,
			intent.setComponent(new ComponentName(context.getPackageName(), PushService.class.getName())));
		setResultCode(Activity.RESULT_OK);
	}
}
