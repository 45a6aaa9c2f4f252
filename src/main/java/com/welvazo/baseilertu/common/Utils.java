/*
 * Builds XML request strings from stored preferences and a persisted device id, posts them over
 * HTTP, and returns either the response body or a "timeout"/"error" marker. It also stores a
 * signed-in or guest user, taken from a parsed response, into SharedPreferences, DataManager and
 * the image cache. Localized labels are looked up by key in JSON text held in DbHandler's language
 * row 0. The other static helpers show dialogs, start call, mail and settings intents, check
 * connectivity and GPS, and format names and badge counts. getDeviceId saves its value in
 * "pref_ilu", so every request builder reuses the id created on the first call.
 */
package com.welvazo.baseilertu.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.entity.LanguageHelper;
import com.welvazo.baseilertu.entity.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {
    /**
     * Fills Constants.MSG by position: company id, tag, device id, stored user name and password,
     * default language, country (default "TH"), then param and value. The argument order must
     * match the placeholders in Constants.MSG. The user name and password are htmlEncoded, as SignIn
     * does, and missing preferences become empty strings.
     */
    public static String generateRequest(String tag, Context context, SharedPreferences pref, String param, String value) {
        String companyId = AppConstants.APP_ID;
        String deviceId = Utils.getDeviceId(context);

        String username = TextUtils.htmlEncode(pref.getString("pref_user_name", ""));
        String password = TextUtils.htmlEncode(pref.getString("pref_password", ""));
        String defaultLanguage = LanguageHelper.getInstance(context).getDefaultLanguage();
        String country = pref.getString("pref_country", "TH");

        return String.format(Constants.MSG, companyId, tag, deviceId, username, password, defaultLanguage, country, param, value);
    }

    /**
     * Uses Constants.OLD_MSG with a different argument order: tag first, then device id,
     * credentials, language and country, an empty string, company id, and the caller's message
     * last. That order must match the OLD_MSG placeholders.
     */
    public static String generateOldRequest(String tag, Context context, SharedPreferences pref, String message) {
        String companyId = AppConstants.APP_ID;
        String deviceId = Utils.getDeviceId(context);

        String username = TextUtils.htmlEncode(pref.getString("pref_user_name", ""));
        String password = TextUtils.htmlEncode(pref.getString("pref_password", ""));
        String defaultLanguage = LanguageHelper.getInstance(context).getDefaultLanguage();
        String country = pref.getString("pref_country", "TH");

        return String.format(Constants.OLD_MSG, tag, deviceId, username, password, defaultLanguage, country, "", companyId, message);
    }

    /**
     * Same as generateOldRequest except that the user name comes from "pref_user_name_face".
     * saveInformation fills that key for accounts that did not sign in through the login path. The
     * password key is shared with the other builders.
     */
    public static String generateFacebookRequest(String tag, Context context, SharedPreferences pref, String message) {
        String companyId = AppConstants.APP_ID;
        String deviceId = Utils.getDeviceId(context);

        String username = TextUtils.htmlEncode(pref.getString("pref_user_name_face", ""));
        String password = TextUtils.htmlEncode(pref.getString("pref_password", ""));
        String defaultLanguage = LanguageHelper.getInstance(context).getDefaultLanguage();
        String country = pref.getString("pref_country", "TH");

        return String.format(Constants.OLD_MSG, tag, deviceId, username, password, defaultLanguage, country, "", companyId, message);
    }

    /**
     * Queries the MediaStore DATA column for the Uri and returns the first row's value. It returns
     * null when the resolver gives no cursor or the cursor has no rows.
     */
    public static String getPathFromURI(Context context, Uri data) {
        String result = null;
        final String[] imageDataProject = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(data, imageDataProject, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Shows a non-cancelable dialog with one button whose label is read from Common(context,
     * "btn_ok"), so language row 0 must be present. The dialog is assigned to the local parameter
     * only, so the caller's variable still refers to whatever it held before.
     */
    public static void alert(Context context, String message, AlertDialog alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Utils.Common(context,"btn_ok"),
                        (dialog, which) -> dialog.cancel());


        alert = builder.create();
        alert.show();
    }

    /**
     * Shows the text of the first errorDesc element in the response document. When the response
     * has no such element, nothing is shown.
     */
    public static void alertError(Context context, Document doc, AlertDialog alert) {
        NodeList nList = doc.getElementsByTagName("errorDesc");
        if (nList.getLength() > 0) {
            Node np = nList.item(0);
            String message = np.getTextContent();
            Utils.alert(context, message, alert);
        }
    }

    /**
     * Non-cancelable, so the user must press one of the two buttons to dismiss it. The message
     * goes through String.valueOf, so a null message is shown as the text "null".
     */
    public static void alert2Button(Context context,
                                    CharSequence message,
                                    CharSequence negativeText,
                                    CharSequence positiveText,
                                    DialogInterface.OnClickListener onClickNegative,
                                    DialogInterface.OnClickListener onClickPositive,
                                    AlertDialog alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.valueOf(message));
        builder.setCancelable(false);
        builder.setNegativeButton(
                negativeText,
                onClickNegative);
        builder.setPositiveButton(
                positiveText,
                onClickPositive);

        alert = builder.create();
        alert.show();
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which needs the
     * CALL_PHONE permission at runtime; without it startActivity throws a SecurityException.
     */
    public static void makeCall(Context context, String tel) {
        Intent call = new Intent(Intent.ACTION_CALL);
        call.setData(Uri.parse("tel:" + tel));
        context.startActivity(call);
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps. When no mail app is installed, the
     * ActivityNotFoundException is caught and a toast is shown instead.
     */
    public static void sendEmail(Context context, String email) {
        Intent email_intent = new Intent(Intent.ACTION_SEND);
        email_intent.setType("message/rfc822");
        email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        email_intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.tell_a_friend_subject));
        email_intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.tell_a_friend_message));
        try {
            context.startActivity(Intent.createChooser(email_intent, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks Wi-Fi, then mobile, then the active network, and returns true as soon as any of them
     * is connected. Any exception, such as a missing ConnectivityManager, is printed and treated
     * as being offline.
     */
    public static boolean checkConnection(Context context) {
        try {
            ConnectivityManager ma = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = null;

            ni = ma.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null && ni.isConnected()) {
                return true;
            }

            ni = ma.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null && ni.isConnected()) {
                return true;
            }

            ni = ma.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * POSTs the message as text/xml with 15-second connect and read timeouts and joins the
     * response lines with no separators. It returns "timeout" when a socket times out and "error"
     * on any other failure, so callers must check for these markers before parsing the result as
     * XML.
     */
    @SuppressLint("LongLogTag")
    public static String sendRequest(String url, String message) {
        URL urlToRequest;
        String responseXml = "";
        try {
            urlToRequest = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlToRequest.openConnection();
            byte[] bytes = message.getBytes();
            // The length is counted from the encoded bytes rather than from characters, so each
            // character encoded in three bytes adds 3.
            connection.setRequestProperty("Content-Length",
                    String.valueOf(bytes.length));
            connection.setRequestProperty("Content-Type",
                    "text/xml; charset=utf-8");
            connection.setRequestMethod("POST");
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            //get outputstream.
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();


            InputStreamReader isr = new InputStreamReader(
                    connection.getInputStream());
            BufferedReader in = new BufferedReader(isr);
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                responseXml += inputLine;
            }
            in.close();
            isr.close();
        }
        catch (SocketTimeoutException e) {
            responseXml = "timeout";
            Log.w("SocketTimeoutExceptionndRequest", "Error in postRequest(): \u0e19\u0e32\u0e19" + e);
        }
        catch (IOException e) {
            responseXml = "error";
            Log.w("SocketTimeoutExceptionndRequest", "Error in postRequest(): "
                    + e.getMessage());
        }
        catch (Exception e) {
            responseXml = "error";
            Log.w("SocketTimeoutExceptionndRequest", "Error in postRequest(): " + e.getMessage());
        }
        return responseXml;
    }

    /**
     * Reads the id attribute and the username, given, family, password, phone and sourceImageUrl
     * children. A missing child makes item(0) null and getTextContent throw, and a non-numeric id
     * throws NumberFormatException; either happens before any preference is written. On success it
     * saves the user, then the preferences, then refreshes the avatar.
     */
    public static void saveInformation(Element userNode, SharedPreferences pref, Context context, DataManager dataManager,
                                       boolean removePreviousData, Bitmap bitmap, boolean isLoginAccount) {
        SharedPreferences.Editor editor = pref.edit();

        // Clearing is skipped when the database file does not exist yet.
        if (removePreviousData) {
            if (context.getDatabasePath("policeiludb").exists())
                DbHandler.getInstance(context).clearData();
        }

        String imagesFolder = getInternalPath(context, "user_images");

        long id = Long.parseLong(userNode.getAttribute("id"));
        String username = userNode.getElementsByTagName("username").item(0).getTextContent();
        String firstName = userNode.getElementsByTagName("given").item(0).getTextContent();
        String lastName = userNode.getElementsByTagName("family").item(0).getTextContent();
        String password = userNode.getElementsByTagName("password").item(0).getTextContent();
        String phone = userNode.getElementsByTagName("phone").item(0).getTextContent();
        String sourceImageUrl = userNode.getElementsByTagName("sourceImageUrl").item(0).getTextContent();

        // For example, id 42 with a URL ending in "a.png" gives "<user_images dir>/42.png". A URL
        // with no extension gives an empty extension, so the path ends in "42.".
        String extension = MimeTypeMap.getFileExtensionFromUrl(sourceImageUrl);
        String localImagePath = imagesFolder + "/" + id + "." + extension;

        User me = new User(id, username, firstName, lastName,
                phone, User.UserType.Me, true,
                sourceImageUrl, localImagePath);

        dataManager.saveUser(me);
        editor.putLong("pref_user_id", id);

        // A login account sets "pref_user_name" and clears the second name key. Any other account
        // sets only "pref_user_name_face" and leaves "pref_user_name" unchanged. generateRequest
        // reads the first key and generateFacebookRequest reads the second.
        if(isLoginAccount) {
            editor.putString("pref_user_name", username);
            editor.putString("pref_user_name_face", "");
        }
        else {
            editor.putString("pref_user_name_face", username);
        }
        editor.putString("pref_password", password);
        editor.putString("pref_user_tel_no", phone);
        editor.putString("pref_user_image", sourceImageUrl);
        editor.putString("pref_user_fullname", String.format("%s  %s", firstName, lastName));
        editor.putString("pref_user_type", context.getString(R.string.registered));

        editor.apply();

        // The old cached avatar under "u_<id>" is evicted first so a stale image is not shown. A
        // supplied bitmap is then saved at 128x128 and cached right away; otherwise LoadImageTask
        // downloads the image into the same path and cache key.
        CacheUtils.removeBitmapFromMemCache("u_" + id);

        if (bitmap != null) {
            Bitmap resizedBitmap = ImageUtils.saveBitmap(bitmap, 128, 128, localImagePath);
            CacheUtils.addBitmapToMemoryCache("u_" + id, resizedBitmap);
        }
        else {
            LoadImageTask task = new LoadImageTask();
            task.setPath(localImagePath, 128, 128);
            task.setCacheKey("u_" + id);
            task.execute(sourceImageUrl);
        }
    }

    /**
     * Reads only the fullname and phone children, then saves a user with id 0 and empty user name
     * and image. It writes fixed guest credentials and leaves pref_user_id and pref_user_name_face
     * unchanged.
     */
    public static void saveGuestInformation(Element userNode, SharedPreferences pref, Context context, DataManager dataManager,
                                            boolean removePreviousData, Bitmap bitmap) {
        SharedPreferences.Editor editor = pref.edit();

        if (removePreviousData) {
            if (context.getDatabasePath("policeiludb").exists())
                DbHandler.getInstance(context).clearData();
        }

        String fullName = userNode.getElementsByTagName("fullname").item(0).getTextContent();
        String phone = userNode.getElementsByTagName("phone").item(0).getTextContent();
        String password= "GUEST_PASSWORD";

        User me = new User(0, "", fullName, "",
                phone, User.UserType.Me, true,
                "", "");

        dataManager.saveUser(me);
        editor.putString("pref_user_name", "guest@app.example");
        editor.putString("pref_password", password);
        editor.putString("pref_user_tel_no", phone);
        editor.putString("pref_user_image", "");
        editor.putString("pref_user_type", context.getString(R.string.guest));
        editor.putString("pref_user_fullname", fullName);

        editor.apply();
    }

    /**
     * getDir creates the private app directory when it does not exist, so the returned path can be
     * written to directly.
     */
    public static String getInternalPath(Context context, String dir) {
        return context.getApplicationContext().getDir(dir, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Joins the names with a space only when both are non-empty. Otherwise they are concatenated,
     * so a first name "Ann" with an empty last name gives "Ann", and two empty names give "".
     */
    public static String getUserName(User user) {
        if (!user.getLastName().isEmpty() && !user.getFirstName().isEmpty())
            return user.getFirstName() + " " + user.getLastName();
        else
            return user.getLastName() + user.getFirstName();
    }

    /**
     * A count above 99, such as 150, is shown as "99+". Zero or a negative count hides the badge
     * and takes it out of the layout.
     */
    public static void setNewNotification(TextView badgeView ,int count) {
        if (count > 0) {
            String text = String.valueOf(count);
            if (count > 99)
                text = "99+";
            badgeView.setText(text);
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * On Android 10 and later this returns ANDROID_ID. Below that, it returns "" when
     * READ_PHONE_STATE is not granted on Android 6 or later. Otherwise it returns the IMEI on
     * Android 8 or later, or getDeviceId on older versions, falling back to ANDROID_ID when
     * telephony reports no device id.
     */
    public static String getIMEIDeviceId(Context context) {

        String deviceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            }
            if (mTelephony.getDeviceId() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = mTelephony.getImei();
                } else {
                    deviceId = mTelephony.getDeviceId();
                }
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }

        return deviceId;
    }

    /**
     * The UUID is built only on the first call and stored under "pref_device_id", so later calls
     * return it unchanged even if the underlying ids change. The "" + prefix turns a null IMEI
     * result into the string "null" before it is hashed.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        String uniqueID = pref.getString("pref_device_id", null);

        if (uniqueID == null) {
            String tmDevice, androidId;

            tmDevice = "" + getIMEIDeviceId(context);
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The most significant bits are androidId's int hash widened to a long. The least
            // significant bits hold tmDevice's hash in their upper half with the low 32 bits zero;
            // for example, a hash of 1 gives 0x0000000100000000.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
            uniqueID = deviceUuid.toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pref_device_id", uniqueID);
            editor.apply();
        }
        return uniqueID;
    }

    /**
     * Returns "" for null, for whitespace-only text and for the literal "null" in any case; any
     * other input is returned unchanged, including its surrounding spaces.
     */
    public static String stringNotNull(String str) {
        return str == null || str.trim().isEmpty() || str.equalsIgnoreCase("null") ? "" : str;
    }

    /**
     * When the GPS provider is off, it shows a dialog whose positive button opens the location
     * settings and whose negative button does nothing. It returns false at once, without waiting
     * for the user's choice.
     */
    public static boolean checkGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.open_gps)
                    .setPositiveButton("\u0e15\u0e01\u0e25\u0e07", (dialog, id) -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01", (dialog, id) -> {
                    });
            builder.create().show();
            return false;
        }
        else
            return true;
    }

    /**
     * Creates a new DbHandler and parses the alert-message JSON from language row 0, then returns
     * the value for the key. Malformed JSON or a missing key is printed and gives "".
     */
    public static String Alertmsg(Context context, String key) {
        String lang = "";
        String result = "";
        final DbHandler dbHelper = new DbHandler(context);

        lang = dbHelper.getLanguage(0).getAlert_msg();

        try {
            JSONObject jsonObject = new JSONObject(lang);
            result = jsonObject.getString(key);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Same lookup as Alertmsg, but it reads the photo JSON from language row 0.
     */
    public static String photoMsg(Context context, String key) {
        String lang = "";
        String result = "";

        final DbHandler dbHelper = new DbHandler(context);

        lang = dbHelper.getLanguage(0).getPhoto();

        try {
            JSONObject jsonObject = new JSONObject(lang);
            result = jsonObject.getString(key);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        return result;
    }

    /**
     * Same lookup as Alertmsg, but it reads the common JSON; alert uses it for the OK label.
     */
    public static String Common(Context context, String key) {
        String lang = "";
        String result = "";
        final DbHandler dbHelper = new DbHandler(context);

        lang = dbHelper.getLanguage(0).getCommon();

        try {
            JSONObject jsonObject = new JSONObject(lang);
            result = jsonObject.getString(key);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike stringNotNull, this treats whitespace and the text "null" as present values.
     */
    public static boolean isNotNull(String param) {
        return param != null && !param.isEmpty();
    }

    /**
     * Takes the window token from the content root view, so the keyboard is hidden no matter which
     * view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
