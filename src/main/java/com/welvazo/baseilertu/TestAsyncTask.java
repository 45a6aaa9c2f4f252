/*
 * Background task whose doInBackground reads its first string parameter and returns null.
 */
package com.welvazo.baseilertu;

import android.os.AsyncTask;

public class TestAsyncTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        return null;
    }
}
