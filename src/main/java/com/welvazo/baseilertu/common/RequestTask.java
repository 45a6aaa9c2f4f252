package com.welvazo.baseilertu.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welvazo.baseilertu.R;

/**
 * Sends one network request off the main thread and returns the response text to an AsyncListener.
 * Before the request, onPreExecute checks connectivity: with a connection it may show a modal
 * progress dialog, and without one it cancels the task and shows a toast. The context must be an
 * Activity whenever the dialog is to be shown, because it is cast to check isFinishing. A
 * cancelled task never reaches onPostExecute, so the listener is not notified in that case.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

    private Context context;
    private AsyncListener listener;
    private ProgressDialog progressDialog;
    /**
     * Defaults to true; setShowProgressDialog must be called before execute to take effect.
     */
    private boolean showProgressDialog = true;



    ProgressBar progressBar;

    public RequestTask(Context mContext, AsyncListener listener) {
        this.context = mContext;
        this.listener = listener;
        // Setup progress dialog
        progressDialog = new ProgressDialog(this.context, R.style.MyTheme);
    }

    public RequestTask(Context mContext, AsyncListener listener,String prpgressBarString) {
        this.context = mContext;
        this.listener = listener;
        // Setup progress dialog
        progressDialog = new ProgressDialog(this.context);
    }


    public void setShowProgressDialog(boolean show) {
        this.showProgressDialog = show;
    }

    public void setProgressDialogMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Actions to be carried out prior to submitting the request over the network.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Cancelling here, before the background work starts, stops doInBackground from running
        // for this task.
        if (Utils.checkConnection(this.context)) {

            // The dialog is not shown for an activity that is finishing.
            if (showProgressDialog && !((Activity)context).isFinishing()) {
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            cancel(true);
            Toast.makeText(this.context, this.context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Background execution of the task.
     */
    @Override
    protected String doInBackground(String... params) {
        String result = "";

        try {
            String baseUrl = params[0];
            String data = params[1];

            result = Utils.sendRequest(baseUrl, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Operation to be performed after execution of the task is completed.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {
            // An exception from cancelling the dialog is swallowed so the listener call below
            // still runs.
            progressDialog.cancel();
        } catch (Exception e) {
            // Ignore
        }

        this.listener.onRequestCompleted(result);
    }
}
