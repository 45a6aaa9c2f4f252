/*
 * Full-screen activity that shows the act_imageviewer layout with the window title turned off.
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.welvazo.baseilertu.R;

public class ImageViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_imageviewer);
	}

}
