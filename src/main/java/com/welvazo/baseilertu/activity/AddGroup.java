/*
 * Activity that creates a group from a name and an optional photo. changeImage creates a temp file
 * and offers image sources with a URI for it. Results return to onActivityResult: a gallery pick
 * is copied into the temp file and cropped, a camera photo is cropped, and the crop result is
 * decoded, shown, resized into mBitmap and deleted. addGroup checks the name, encodes mBitmap as
 * Base64 PNG and posts a group-add request. onRequestCompleted saves the first V3group through
 * dataManager and finishes with RESULT_OK.
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddGroup extends BaseActivity implements AsyncListener {
    DbHandler db;

    ImageView mImageView;
    EditText mEditText;
    AlertDialog mAlertDialog;
    /**
     * The resized cropped photo; it stays null until a crop completes, and then addGroup sends an
     * empty imageSource.
     */
    Bitmap mBitmap;
    TextView groupName;
    /**
     * Set by changeImage. The results for ImageUtils.TAKE_PICTURE, SELECT_PICTURE and CROP_IMAGE write, crop and read this file,
     * so it must be set before they arrive.
     */
    private File tempFile;
    Button submitButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        mImageView = (ImageView) findViewById(R.id.addgroup_imageViewPhoto);
        mEditText = (EditText) findViewById(R.id.addgroup_txtGroupId);
        submitButton = (Button) findViewById(R.id.addgroup_btnAdd);
        // Until a photo is chosen, the view shows the rounded take-photo icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_take_photo);
        mImageView.setImageDrawable(ImageUtils.getRoundedBitmap(this, icon));

        db = new DbHandler(this);
        // The hint and button text are set only when both lb_group_name and bt_add_group parse;
        // otherwise both keep their layout values and the error is logged.
        String iGroup = db.getLanguage(0).getiGroup();
        String name_grouo = "";
        String str_btnaddGroup = "";
        try {
            JSONObject jobj = new JSONObject(iGroup);
            name_grouo = jobj.getString("lb_group_name");
            str_btnaddGroup = jobj.getString("bt_add_group");
            mEditText.setHint(name_grouo);
            submitButton.setText(str_btnaddGroup);
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }

    }

    public void changeImage(View view) {
        // When the camera permission check fails, no temp file is made and no options are shown.
        if (permissions.checkPermissionsCamera()) {
            // Each call makes a new temp file, replacing any earlier one that the results would
            // otherwise use.
            tempFile = ImageUtils.getTempFile(this);
            Uri outputFileUri;

            // Android 7.0+ needs a content:// URI to share the file
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                outputFileUri = FileProvider.getUriForFile(this, AppConstants.FILE_PROVIDER_AUTHORITY, tempFile);
            } else {
                outputFileUri = Uri.fromFile(tempFile);
            }


            ImageUtils.showImageOptions(this, mAlertDialog, outputFileUri);
        }


    }

    public void addGroup(View view) {

        if (validate()) {

            // Stays empty when there is no photo or the encoding fails, so the request still goes
            // out with an empty imageSource.
            String bit64 = "";
            if (mBitmap != null) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bImage = bos.toByteArray();
                    // Base64.DEFAULT breaks the output into lines; the server receives the line
                    // breaks inside imageSource.
                    bit64 = Base64.encodeToString(bImage, Base64.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                    bit64 = "";
                }

            }


            // The name is escaped for XML, so "Tom & Co" is sent as "Tom &amp; Co".
            String body = "<groupname>" + TextUtils.htmlEncode(mEditText.getText().toString()) + "</groupname>";
            body += "\t\t<image>";
            body += "\t\t\t<imageSource>" + bit64 + "</imageSource>";
            body += "\t\t</image>";
            // Every request sends the fixed grouptype value T.
            body += "<grouptype>T</grouptype>";
            String request = Utils.generateRequest("shoplomo.group-add", this,
                    preferences, "", body);
            RequestTask requestTask = new RequestTask(this, this);
            requestTask.execute(new String[]{Constants.URL_ADD_GROUP_TOUR, request});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, photo or crop changes nothing, and the temp file is left in place.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Only the three ImageUtils request codes are handled; any other code is ignored.
        switch (requestCode) {
            // image picked from the gallery
            case ImageUtils.SELECT_PICTURE:
                try {
                    // The picked content URI is copied into tempFile so that the crop step always
                    // works on a local file.
                    InputStream inputStream = getContentResolver()
                            .openInputStream(data.getData());
                    if (inputStream != null) {
                        FileOutputStream fileOutputStream = new FileOutputStream(
                                tempFile);
                        ImageUtils.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        ImageUtils.cropImage(this, tempFile);
                    }
                } catch (Exception e) {
                    // A failed copy is only printed, and no crop starts.
                    e.printStackTrace();
                }
                break;
            // photo taken with the camera
            case ImageUtils.TAKE_PICTURE:
                // The camera wrote straight into tempFile through the URI passed in changeImage,
                // so it can be cropped at once.
                ImageUtils.cropImage(this, tempFile);
                break;
            // cropped image ready
            case ImageUtils.CROP_IMAGE:
                // The preview shows the decoded crop as is, while mBitmap keeps the copy passed
                // through resizeImage with 600 and 600 for upload.
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                mImageView.setImageBitmap(bitmap);
                mBitmap = ImageUtils.resizeImage(bitmap, 600, 600);
                if (tempFile.exists()) {
                    // Deleted after decoding, so another crop needs a fresh changeImage to
                    // recreate the file.
                    tempFile.delete();
                }
                break;
        }
    }

    @Override
    public void onRequestCompleted(String result) {
        if (result != null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(result));
                Document doc = builder.parse(is);
                // An errorDesc element marks an error reply; Utils.alertError shows it and the
                // screen stays open.
                if (doc.getElementsByTagName("errorDesc").getLength() > 0) {
                    Utils.alertError(this, doc, mAlertDialog);
                } else {
                    NodeList list = doc.getElementsByTagName("V3group");
                    // Only the first V3group is saved; when none is present, the activity stays
                    // open without any message.
                    if (list.getLength() > 0) {
                        Element element = (Element) list.item(0);
                        dataManager.saveGroup(element);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or save failure is reported with the verify-connection message.
                Utils.alert(this, getString(R.string.msg_verify_connection), mAlertDialog);
            }
        }
    }

    @Override
    public View.OnClickListener getTopLeftListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                Intent result = new Intent();
                AddGroup.this.setResult(Activity.RESULT_CANCELED, result);
                AddGroup.this.finish();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses an open alert so it is not left attached to a paused window.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    @Override
    protected String getActivityTitle() {
        // The title comes from title_add_group in the common JSON, with the sign_up string
        // resource as fallback.
        db = new DbHandler(this);
        String title_add_group = getString(R.string.sign_up);
        String common = db.getLanguage(0).getCommon();
        try {
            JSONObject jobj = new JSONObject(common);
            title_add_group = jobj
                    .getString("title_add_group");
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        return title_add_group;
    }

    public boolean validate() {
        boolean result = true;

        // Only an exactly empty name fails; a name of only spaces, such as "  ", passes.
        if (mEditText.getText().toString().equals("")) {
            mEditText.requestFocus();
            // Alertmsg looks up the localized text for the key msg_input_name_group.
            Utils.alert(this, Utils.Alertmsg(this, "msg_input_name_group"), mAlertDialog);
            result = false;
        }


        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.hideKeyboard(AddGroup.this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_addgroup;
    }
}
