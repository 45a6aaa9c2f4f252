/*
 * Builds the settings screen: a one-row list whose row opens NotificationSettings, and a two-entry
 * spinner that switches the app language between "TH" and "ENG". onCreate first loads the
 * localized labels from the language record's settings JSON into fields, because the list row, the
 * language heading and the share dialog in tellAFriend read those fields. setLanguage must run
 * before the spinner listener is attached, since the listener reads the languageHelper field that
 * setLanguage creates. A changed language is saved through LanguageHelper, and the app restarts at
 * Splash with its task cleared.
 */
package com.welvazo.baseilertu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.entity.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends BaseActivity {

    /**
     * Row ids stored in Setting and compared in the row click handler; only NOTIFICATION is added
     * to the list.
     */
    private final int NOTIFICATION = 0;
    private final int TELL_A_FRIEND = 1;
    private final int LANGUAGE = 2;
    AlertDialog mAlertDialog;
    /**
     * Label fields start empty and keep that value for any key the JSON parse did not reach.
     */
    String noti = "";
    String tell = "";
    String languages = "";
    String sound = "";
    String vibrate = "";
    String led = "";
    String sms = "";
    String email = "";
    String cancel = "";

    SharedPreferences shared;
    ListView mListView;
    Spinner spinnerLanguage;
    /**
     * Assigned at the start of onCreate and used inside the anonymous spinner listener.
     */
    static Context context;
    DbHandler db;
    LanguageHelper languageHelper;

    @Override
    @SuppressLint("WrongViewCast")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        db = new DbHandler(this);
        String strLanguage = db.getLanguage(0).getSetting();
        shared = this.getSharedPreferences("my_language", Context.MODE_PRIVATE);
        // Keys are read in order, and a missing one stops the rest: if "ph_sms" is absent, noti
        // through led are filled but sms, email and cancel stay "".
        try {

            JSONObject json = new JSONObject(strLanguage);

            noti = json.getString("ph_notification");
            tell = json.getString("ph_tell_friend");
            languages = json.getString("ph_language");
            sound = json.getString("ph_sound");
            vibrate = json.getString("ph_vibrate");
            led = json.getString("ph_led");
            sms = json.getString("ph_sms");
            email = json.getString("ph_email");
            cancel = json.getString("bt_cancel");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView title_language = (TextView) findViewById(R.id.title_language);
        title_language.setText(languages);

        // Only the notification row is added, so the adapter's getCount() returns 1.
        List<Setting> items = new ArrayList<Setting>();

        items.add(new Setting(NOTIFICATION, noti));

        mListView = (ListView) findViewById(R.id.lv_settings);
        mListView.setAdapter(new SettingsAdapter(this, items));
        // init chose spinner language

        this.spinnerLanguage = (Spinner) this.findViewById(R.id.chooseLanguage);
        // Position 0 stands for "TH" and position 1 for "ENG"; the initial selection and the
        // listener below both rely on this order.
        List<String> list = new ArrayList<String>();
        list.add("ไทย");
        list.add("English");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getApplicationContext(), R.layout.spiner_gender, list);

        dataAdapter.setDropDownViewResource(R.layout.custom_textview_to_spinner);
        spinnerLanguage.setAdapter(dataAdapter);

        // Must come before the listener is attached, since onItemSelected dereferences
        // languageHelper.
        this.setLanguage();

        // Any saved code other than "TH" selects the second entry; for example, "ENG" selects
        // position 1.
        String language = LanguageHelper.getInstance(this).getDefaultLanguage();
        if (language.equals("TH")) {
            spinnerLanguage.setSelection(0);
        } else {
            spinnerLanguage.setSelection(1);
        }

        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Copies the saved language into Constants.Device_Languages on every selection
                // event, including the one the spinner fires for its initial selection.
                String language = languageHelper.getDefaultLanguage();
                Constants.Device_Languages = language;

                // The first two branches ignore a selection that matches the saved language, such
                // as saved "TH" with position 0 or saved "ENG" with position 1. That is why the
                // initial selection set above does not restart the app.
                if (position == 0
                        && LanguageHelper.getInstance(context)
                        .getDefaultLanguage().equals("TH")) {
                    // do nothing
                } else if (position == 1
                        && !LanguageHelper.getInstance(context)
                        .getDefaultLanguage().equals("TH")) {
                    // do nothing
                } else {

                    // Reads the spinner's current position rather than the position argument; both
                    // refer to the entry just chosen.
                    if (spinnerLanguage.getSelectedItemPosition() == 0) {
                        selectLanguage("TH");
                    } else {
                        selectLanguage("ENG");
                    }

                    // Overwrites the stored last-update language with an empty value before the
                    // restart.
                    LanguageHelper.getInstance(context).saveLastUpdateLanguage("");

                    Intent intent = new Intent(context, Splash.class);
                    // NEW_TASK with CLEAR_TASK removes every existing activity of the task, so
                    // Splash starts as the only one; finish() also ends this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // end spinner

    }

    /**
     * Adapter for the settings rows; each row keeps a view holder in its tag, so a recycled row
     * skips the findViewById lookup.
     */
    private class SettingsAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<Setting> items = new ArrayList<Setting>();

        public SettingsAdapter(Context mContext, List<Setting> items) {
            layoutInflater = LayoutInflater.from(mContext);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Setting getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingViewHolder holder;
            final Setting item = items.get(position);
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lv_settings,
                        parent, false);
                holder = new SettingViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.setting_title);
                convertView.setTag(holder);
            } else {
                holder = (SettingViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());

            // The listener is replaced on every bind, so a recycled row opens the screen for its
            // current item rather than the item it was first inflated for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getId() == NOTIFICATION) {
                        Intent intent = new Intent(Settings.this,
                                NotificationSettings.class);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        private class SettingViewHolder {
            TextView name;
        }
    }

    /**
     * One list row: id is one of the row constants, and name is the label the adapter shows.
     */
    public class Setting {
        private int id;
        private String name;

        public Setting(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return this.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public void tellAFriend() {

        // The dialog's click position is the index in this array, so case 0 is SMS, 1 is email and
        // 2 is cancel; reordering the items requires a matching change to the switch.
        CustomAdapter.Item[] items = {
                new CustomAdapter.Item(sms, R.drawable.via_sms),
                new CustomAdapter.Item(email, R.drawable.via_email),
                new CustomAdapter.Item(cancel, 0)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tell);

        builder.setAdapter(CustomAdapter.getAdapter(this, items),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        dialog.dismiss();
                        switch (pos) {
                            case 0: // via SMS
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.putExtra("sms_body", getString(R.string.tell_a_friend_message));
                                // An ACTION_VIEW with this type and no data URI; the message text
                                // travels in the "sms_body" extra.
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                startActivity(smsIntent);
                                break;

                            case 1: // via Email
                                Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                emailIntent.setType("plain/text");
                                emailIntent.setClassName("com.google.android.gm",
                                        "com.google.android.gm.ComposeActivityGmail");
                                emailIntent.putExtra(
                                        android.content.Intent.EXTRA_SUBJECT,
                                        getString(R.string.tell_a_friend_subject));
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        getString(R.string.tell_a_friend_message));
                                // If no activity can handle the chooser intent, the
                                // ActivityNotFoundException is caught and a short toast reports
                                // that no email client was found.
                                try {
                                    startActivity(Intent.createChooser(emailIntent,
                                            "Send"));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(
                                            Settings.this,
                                            getString(R.string.no_email_client),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 2: // Cancel
                                dialog.cancel();
                                break;
                        }
                    }
                });

        mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    /**
     * Only stores the code; the restart in the spinner listener is what makes the app use it.
     */
    public void selectLanguage(String language_code) {
        LanguageHelper.getInstance(this).saveLanguage(language_code);

    }

    @Override
    protected String getActivityTitle() {
        db = new DbHandler(this);
        // Fallback title used when the JSON cannot be parsed or lacks "title_setting".
        String mytitle = getString(R.string.sign_in);
        String strLanguage = db.getLanguage(0).getSetting();
        try {

            JSONObject json = new JSONObject(strLanguage);
            mytitle = json.getString("title_setting");

        } catch (Exception e) {
            Log.d("error title", "error" + e);

        }
        return mytitle;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_settings;
    }

    @Override
    public void onPause() {
        // Dismissing here stops a showing share dialog from outliving the activity's window when
        // the activity pauses or finishes.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        super.onPause();
    }

    public void setLanguage() {
        languageHelper = new LanguageHelper(this);
        // Stores the saved language in the static Constants.Device_Languages when the screen
        // starts; the spinner listener refreshes it on each selection.
        Constants.Device_Languages = languageHelper.getDefaultLanguage();
    }
}
