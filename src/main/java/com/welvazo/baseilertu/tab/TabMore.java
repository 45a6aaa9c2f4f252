/*
 * Builds a "More" tab with profile, settings, call and privacy-policy rows, plus a list of other
 * apps that are opened if installed or otherwise looked up in the Play Store. onCreateView finds
 * the rows, has addText set their labels and click handlers, fills the navs list once through
 * initData and hands it to MoreAdapter, whose taps come back to itemClicked. Labels come from JSON
 * strings stored in the first Language row of DbHandler. The profile dialog can send a sign-out
 * request through RequestTask. onRequestCompleted parses the XML reply and, on success, clears
 * preferences except the push registration id and returns to SignIn.
 */
package com.welvazo.baseilertu.tab;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.activity.Call;
import com.welvazo.baseilertu.activity.ChangePassword;
import com.welvazo.baseilertu.activity.EditProfile;
import com.welvazo.baseilertu.activity.Settings;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.welvazo.baseilertu.adapter.MoreAdapter;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Language;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Serves as the RequestTask listener, receiving the sign-out reply in onRequestCompleted, and as
 * the adapter's click listener, receiving row taps in itemClicked.
 */
public class TabMore extends BaseTab implements AsyncListener, MoreAdapter.ClickListener {

    LinearLayout profile;
    LinearLayout settings;
    LinearLayout call;
    LinearLayout policy;

    DbHandler db;
    AlertDialog mAlertDialog;

    /**
     * Marker stored in currentTask when a sign-out request is sent; 0 in currentTask means no
     * request has been made.
     */
    private final int SIGN_OUT = 1;
    /**
     * Set only in the sign-out confirmation and never reset in this class, so every later
     * successful reply is treated as a sign-out reply.
     */
    private int currentTask = 0;
    /**
     * App labels filled by setNameAppMore; any not reached before a JSON failure stay null and are
     * passed to MoreItem as null names.
     */
    String tvAunjai, tvBes, tvThai, tvThaiSmile, tvSbpac, tvHatyai, tvKru, tvHigway, tvClaimdi;
    TextView tvPolicy;
    MoreAdapter moreAdapter;
    /**
     * Owned by the fragment instance rather than the view, so it survives view recreation;
     * onCreateView checks its size so the items are not added twice.
     */
    List<MoreItem> navs;
    RecyclerView mGridView;

    public TabMore() {
        navs = new ArrayList<>();
    }

    @Override
    public void itemClicked(View view, int position) {
        // The position indexes navs, and the switch uses the stored MoreId rather than the
        // position, so the order of items in initData can change without touching this mapping.
        switch (navs.get(position).getId()) {
            case Aunjai:
                openApp("com.welvazo.aunjaiilu");
                break;
            case Bes:
                openApp("com.welvazo.besilu");
                break;
            case Thai:
                openApp("com.welvazo.thaiilertu");
                break;
            case ThaiSmile:
                openApp("com.welvazo.thaismileilertu");
                break;
            case Police:
                openApp("com.welvazo.policeilu");
                break;
            case ClaimDi:
                openApp("anywaretogo.claimdiconsumer");
                break;
            case SBPAC:
                openApp("com.welvazo.sbpachomeilu");
                break;
            case Hatyai:
                openApp("com.welvazo.hatyaiilu");
                break;
            case KruAunjai:
                openApp("com.welvazo.kruaunjaiilu");
                break;
            case Highway:
                openApp("com.welvazo.highwayilu");
                break;
        }
    }

    /**
     * Identifies each app entry; itemClicked maps each value to the package name it opens.
     */
    public enum MoreId {
        Aunjai, Bes, Thai, ThaiSmile, Police, ClaimDi, SBPAC, Hatyai, KruAunjai, Highway;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // All four rows and the list must exist in the inflated layout, because addText attaches
        // listeners to them without null checks.
        mGridView = (RecyclerView) view.findViewById(R.id.gv_more);
        profile = (LinearLayout) view.findViewById(R.id.profile);
        settings = (LinearLayout) view.findViewById(R.id.setting);
        call = (LinearLayout) view.findViewById(R.id.icall);
        policy = (LinearLayout) view.findViewById(R.id.policy);

        // The privacy policy entry is only shown in the police build
        if (AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
            // The values compared above differ, so this line is never reached and the policy row
            // keeps the visibility set in the layout.
            policy.setVisibility(View.VISIBLE);
        }
        // Must run after the four rows are looked up, since it sets click listeners on profile,
        // settings, call and policy.
        addText(view);
        // Items are built only on the first view creation; later calls reuse the list already held
        // by this instance.
        if (navs.size() == 0) {
            initData();
        }
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mGridView.setLayoutManager(mLinearLayoutManager);
        // A new adapter is made for each view, but it wraps the same navs list.
        moreAdapter = new MoreAdapter(getActivity(), navs);
        moreAdapter.setClickListener(this);
        mGridView.setAdapter(moreAdapter);
        return view;
    }

    private void addText(View v) {

        TextView tvProfile = (TextView) v.findViewById(R.id.profile_title);
        TextView tvSetting = (TextView) v.findViewById(R.id.setting_title);
        tvPolicy = (TextView) v.findViewById(R.id.policy_title);

        // The policy label is a keyed lookup through Utils.Common, not part of the language JSON.
        tvPolicy.setText(Utils.Common(getContext(), "lb_privacy_policy"));

        db = new DbHandler(getContext());
        // Every label lookup in this class reads language row 0 and parses one of its JSON fields.
        Language lang = db.getLanguage(0);
        String more = lang.getMore();
        // Kept in its own try block so a bad "more" JSON does not stop the call title below from
        // being set.
        try {
            JSONObject json = new JSONObject(more);
            tvProfile.setText(json.getString("ph_profile"));
            tvSetting.setText(json.getString("ph_setting"));
        } catch (Exception ex) {
            Log.d("error title", "error" + ex);
        }

        TextView tvCall = (TextView) v.findViewById(R.id.icall_title);
        String callJson = lang.getiCall();

        try {
            JSONObject json = new JSONObject(callJson);
            tvCall.setText(json.getString("title_call"));
        } catch (Exception ex) {
            Log.d("error title", "error" + ex);
        }

        profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProfileOpions();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Settings.class);
                startActivity(intent);
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Call.class);
                startActivity(intent);
            }
        });

        policy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The page address is another keyed lookup through Utils.Common and is opened in
                // whatever app handles ACTION_VIEW.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Utils.Common(getContext(), "link_policy")));
                startActivity(intent);
            }
        });
    }

    public void openApp(String packageName) {

        // A null launch intent means the package is not installed or has no launcher activity, so
        // the user is sent to its store page instead.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent == null) {
            openPlayStore(packageName);
        } else {
            startActivity(intent);
        }
    }

    public void openPlayStore(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Reads the app labels from the language "setting" JSON, not the "more" JSON. A missing key
     * throws, so the fields after it keep their previous values.
     */
    public void setNameAppMore() {
        db = new DbHandler(getContext());
        Language lang = db.getLanguage(0);
        String setting = lang.getSetting();
        try {
            JSONObject json = new JSONObject(setting);
            tvClaimdi = json.getString("lb_claimdi");
            tvAunjai = json.getString("lb_aunjai");
            tvBes = json.getString("lb_bes");
            tvThai = json.getString("lb_thai");
            tvThaiSmile = json.getString("lb_thai_smile");
            tvSbpac = json.getString("lb_sbpc");
            tvHatyai = json.getString("lb_hatyai");
            tvKru = json.getString("lb_kru_aunjai");
            tvHigway = json.getString("lb_hight_way");

        } catch (Exception ex) {
            Log.d("error title", "error" + ex);
        }
    }

    /**
     * The order of the adds is the order of the list on screen, with ClaimDi first.
     */
    public void initData() {
        // Must run first, because every label used below except Police is read from the fields it
        // sets.
        setNameAppMore();
        MoreItem ClaimDi = new MoreItem(MoreId.ClaimDi, tvClaimdi, getResources().getDrawable(R.drawable.more_claimdi));
        navs.add(ClaimDi);
        // Both sides of each of these tests are fixed values that differ, so every negated test
        // here is true and every item is added. The Police label comes from a string resource, not
        // the language JSON.
        if (!AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
            MoreItem Police = new MoreItem(MoreId.Police, getString(R.string.police_ilertu), getResources().getDrawable(R.drawable.more_police));
            navs.add(Police);
        }
        if (!AppConstants.BUILD_VARIANT.equals("ais_aunjaiilu")) {
            MoreItem Aunjai = new MoreItem(MoreId.Aunjai, tvAunjai, getResources().getDrawable(R.drawable.more_aunjai));
            navs.add(Aunjai);
        }
        MoreItem Bes = new MoreItem(MoreId.Bes, tvBes, getResources().getDrawable(R.drawable.more_bes));
        navs.add(Bes);
        MoreItem Thai = new MoreItem(MoreId.Thai, tvThai, getResources().getDrawable(R.drawable.more_thai));
        navs.add(Thai);
        MoreItem ThaiSmile = new MoreItem(MoreId.ThaiSmile, tvThaiSmile, getResources().getDrawable(R.drawable.more_thai_smile));
        navs.add(ThaiSmile);
        if (!AppConstants.BUILD_VARIANT.equals("sbpac_home_ilertu")) {
            MoreItem Sbpac = new MoreItem(MoreId.SBPAC, tvSbpac, getResources().getDrawable(R.drawable.more_sbpac));
            navs.add(Sbpac);
        }
        if (!AppConstants.BUILD_VARIANT.equals("hatyai_ilertu")) {
            MoreItem Hatyai = new MoreItem(MoreId.Hatyai, tvHatyai, getResources().getDrawable(R.drawable.more_hatyaillu));
            navs.add(Hatyai);

        }
        if (!AppConstants.BUILD_VARIANT.equals("kru_aunjai_ilertu")) {
            MoreItem KruAunjai = new MoreItem(MoreId.KruAunjai, tvKru, getResources().getDrawable(R.drawable.more_kruaunjai));
            navs.add(KruAunjai);
        }
        if (!AppConstants.BUILD_VARIANT.equals("highway_ilertu")) {
            MoreItem Highway = new MoreItem(MoreId.Highway, tvHigway, getResources().getDrawable(R.drawable.more_highway));
            navs.add(Highway);
        }

    }

    /**
     * Holds the enum id, label and icon that MoreAdapter shows for one row. As a non-static inner
     * class, each instance also keeps a reference to this fragment.
     */
    public class MoreItem {
        private MoreId id;
        private String name;
        private Drawable image;

        public MoreItem(MoreId id, String name, Drawable image) {
            this.id = id;
            this.name = name;
            this.image = image;
        }

        public MoreId getId() {
            return id;
        }

        public void setId(MoreId id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }
    }

    /**
     * Builds the profile options dialog from the "more" JSON. Labels left null by a parse failure
     * are still passed to the dialog items.
     */
    public void showProfileOpions() {

        String more, title_popup = null, edit_profile = null, change_password = null, sign_out = null;
        db = new DbHandler(getContext());
        Language lang = db.getLanguage(0);
        more = lang.getMore();

        // Labels read before a failure are kept
        try {
            JSONObject json = new JSONObject(more);
            edit_profile = json.getString("ph_edit_profile");
            change_password = json.getString("ph_change_password");
            sign_out = json.getString("ph_sign_out");
            title_popup = json.getString("tile_popup_profile");

        } catch (Exception ex) {
            Log.d("error title", "error" + ex);
        }


        // The item order must match the switch below: 0 edit profile, 1 change password, 2 sign
        // out. The cancel entry at 3 matches no case and only dismisses.
        CustomAdapter.Item[] items = {
                new CustomAdapter.Item(edit_profile, R.drawable.edit_profile),
                new CustomAdapter.Item(change_password, R.drawable.change_password),
                new CustomAdapter.Item(sign_out, R.drawable.sign_out),
                new CustomAdapter.Item(Utils.Common(getContext(), "btn_cancel"), 0)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title_popup);
        builder.setAdapter(CustomAdapter.getAdapter(getActivity(), items),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        switch (item) {
                            case 0:
                                Intent intent0 = new Intent(getActivity(), EditProfile.class);
                                startActivity(intent0);
                                break;
                            case 1:
                                Intent intent = new Intent(getActivity(), ChangePassword.class);
                                startActivity(intent);
                                break;
                            case 2:
                                // Opens a second dialog to confirm sign-out, and stores it in
                                // mAlertDialog so onPause dismisses it.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setMessage(Utils.Alertmsg(getContext(), "msg_logout_confirm"))
                                        .setPositiveButton(Utils.Common(getContext(), "btn_ok"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Set before the request starts so that
                                                // onRequestCompleted knows this reply answers a
                                                // sign-out.
                                                currentTask = SIGN_OUT;
                                                String oldSession = "";

                                                // The preferences field is inherited from BaseTab
                                                // and is passed with an empty old session to build
                                                // the request body.
                                                String request = Utils.generateOldRequest("ilertu.user-sign-out", getActivity(), preferences, oldSession);
                                                // Passing this fragment as the listener sends the
                                                // reply to onRequestCompleted.
                                                RequestTask requestTask = new RequestTask(getActivity(), TabMore.this);
                                                requestTask.execute(Constants.URL_SIGN_OUT, request);

                                            }
                                        })
                                        .setNegativeButton(Utils.Common(getContext(), "btn_cancel"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();

                                            }

                                        });
                                mAlertDialog = alertDialogBuilder.create();
                                mAlertDialog.show();
                                break;

                        }
                    }
                });
        // mAlertDialog always refers to the dialog shown most recently, either this one or the
        // sign-out confirmation.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void onPause() {
        // Dismisses the last dialog shown so that it does not stay open while the tab is paused.
        if (mAlertDialog != null) mAlertDialog.dismiss();
        super.onPause();
    }

    protected String getTabTitle() {

        db = new DbHandler(getContext());
        // The sign-in string is the default title and stays in use if the JSON cannot be parsed or
        // lacks "title_more".
        String titleMore = getString(R.string.sign_in);
        Language lang = db.getLanguage(0);
        String more = lang.getMore();
        try {
            JSONObject json = new JSONObject(more);

            titleMore = json.getString("title_more");

        } catch (Exception ex) {
            Log.d("error title", "error" + ex);
        }
        return titleMore;
    }

    @Override
    public void onRequestCompleted(String xmlString) {
        // A null reply is ignored and no message is shown.
        if (xmlString != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlString)));

                // Any errorDesc element marks the reply as failed, and Utils.alertError shows its
                // content instead of signing out.
                NodeList errorNode = doc.getElementsByTagName("errorDesc");

                if (errorNode.getLength() > 0) {
                    Utils.alertError(getActivity(), doc, mAlertDialog);
                } else if (currentTask == SIGN_OUT) {
                    // Resets the language choice in the other preferences object before the main
                    // preferences are cleared.
                    selectLanguage();
                    // Keep only the push registration id after signing out
                    String regId = preferences.getString("pref_registration_id", "");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.putString("pref_registration_id", regId);
                    editor.apply();

                    // Ends the current activity and opens SignIn with CLEAR_TOP, so that
                    // activities above an existing SignIn are removed.
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), SignIn.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes language "0" to the shared preferences. commit writes synchronously, so the value is
     * saved before the sign-out flow goes on.
     */
    public void selectLanguage() {
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("language", "0");
        editor.commit();
    }

    /**
     * Puts a new TabCall into the R.id.view container. Because the transaction is not added to the
     * back stack, Back does not return to this tab.
     */
    public void openCall() {
        TabCall tabCall = new TabCall();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.view, tabCall);
        fragmentTransaction.commit();
    }

    @Override
    protected int getLayoutId() {
        // The layout must contain gv_more, profile, setting, icall, policy and the title TextViews
        // that onCreateView and addText look up.
        return R.layout.tab_more;
    }

}
