/*
 * Activity showing a grid of phone numbers read from the icall_telno and icall_telname resource
 * arrays. Tapping a cell passes its name and number to call, which builds a tel: URI and reads
 * localized labels. It then shows a confirmation dialog if the call-phone permission check passes.
 * Confirming starts ACTION_CALL on devices with telephony and otherwise shows a can-not-call
 * alert.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.permission.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Call extends BaseActivity {
    /**
     * Filled by initIcall before the adapter is built; the adapter keeps this same list.
     */
    List<TelNo> items;
    AlertDialog mAlertDialog;
    private DbHandler db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<TelNo>();
        // Must run before setAdapter so the grid has its entries on first draw.
        initIcall();
        GridView gvCall = (GridView) findViewById(R.id.list_i_call);
        gvCall.setAdapter(new TelNoAdapter(this, items));

    }

    @Override
    protected String getActivityTitle() {
        db = new DbHandler(this);
        // The title comes from title_call in the iCall JSON, with the sign_in string resource as
        // fallback.
        String title_call = getString(R.string.sign_in);
        String call = db.getLanguage(0).getiCall();
        try {
            JSONObject jobj = new JSONObject(call);
            title_call = jobj.getString("title_call");
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        return title_call;
    }

    public void call(String name, String no) {

        // keep only digits, '+' and '|' for the tel: URI
        final String uri = "tel:" + no.replaceAll("[^0-9|\\+]", "");
        String callPoliceMessage = "";
        // The labels stay null if the JSON fails to parse; keys are read in order, so a missing
        // mss_call_police also leaves cancelLabel null.
        String callLabel = null;
        String cancelLabel = null;
        db = new DbHandler(this);
        String call = db.getLanguage(0).getiCall();
        try {
            JSONObject jobj = new JSONObject(call);
            callLabel = jobj.getString("bt_call");
            callPoliceMessage = jobj.getString("mss_call_police");
            cancelLabel = jobj.getString("bt_cancel");

        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }

        Permissions permissions = new Permissions(this);
        // The dialog is built and shown only when the call-phone permission check passes;
        // otherwise the tap does nothing here.
        if (permissions.checkPermissionsCallphone()) {
            mAlertDialog = new AlertDialog.Builder(this).setTitle("")
                    .setMessage(callLabel + " " + name)
                    .setPositiveButton(callLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Telephony is checked when the user confirms, so devices
                                    // without a phone radio get an alert instead of a call
                                    // attempt.
                                    if (getApplicationContext()
                                            .getPackageManager()
                                            .hasSystemFeature(
                                                    PackageManager.FEATURE_TELEPHONY)) {

                                        // ACTION_CALL places the call directly instead of opening
                                        // the dialer.
                                        Intent intent = new Intent(
                                                Intent.ACTION_CALL,
                                                Uri.parse(uri));
                                        startActivity(intent);
                                    } else {
                                        Utils.alert(Call.this,
                                                getString(R.string.can_not_call), mAlertDialog);
                                    }
                                }
                            })
                    .setNegativeButton(cancelLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            mAlertDialog.show();
        }
    }

    private void initIcall() {
        db = new DbHandler(this);
        String iCall = db.getLanguage(0).getiCall();
        String name_police = "";
        try {
            JSONObject jobj = new JSONObject(iCall);
            name_police = jobj.getString("ph_police");
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        // The two arrays are paired by index; names needs at least as many entries as telno, or
        // names[i] throws ArrayIndexOutOfBoundsException.
        String[] telno = getResources().getStringArray(R.array.icall_telno);
        String[] names = getResources().getStringArray(R.array.icall_telname);
        for (int i = 0; i < telno.length; i++) {
            TelNo no = new TelNo(telno[i], names[i]);
            items.add(no);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_call;
    }

    /**
     * Grid adapter over the shared TelNo list, showing each name with the same call icon.
     */
    public class TelNoAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<TelNo> items = new ArrayList<TelNo>();

        public TelNoAdapter(Context context, List<TelNo> items) {
            layoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TelNo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TelNo item = items.get(position);
            ViewHolder holder;
            // A new cell is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.gv_call, null);
                holder = new ViewHolder();
                holder.name = ((TextView) convertView
                        .findViewById(R.id.more_title));
                holder.image = ((ImageView) convertView
                        .findViewById(R.id.more_image));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());
            holder.image.setBackgroundResource(R.drawable.icon_call);
            // The whole cell is clickable, and a new listener on each bind makes a recycled cell
            // call the entry now shown.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    call(item.getName(), item.getTelNo());
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            TextView name;
        }
    }

    /**
     * Pairs a phone number with the display name used in the grid and in the confirmation dialog.
     */
    class TelNo {
        private String telNo;
        private String name;

        public TelNo(String telNo, String name) {
            this.telNo = telNo;
            this.name = name;
        }

        public String getTelNo() {
            return telNo;
        }

        public void setTelNo(String telNo) {
            this.telNo = telNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
