package com.welvazo.baseilertu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FirebaseBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
