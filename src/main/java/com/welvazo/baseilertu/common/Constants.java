package com.welvazo.baseilertu.common;

import com.welvazo.baseilertu.BuildConfig;

/**
 * Backend URLs, request envelopes and the current language choice.
 */
public class Constants {

    public static final String DEVICE_VERSION = BuildConfig.VERSION_NAME;

    // region URLs
    public static final String URL_WORDING = BuildConfig.BASE_URL + "service/wording";
    public static final String URL_SIGN_IN = BuildConfig.BASE_URL + "service/sign-in";
    public static final String URL_SIGN_UP = BuildConfig.BASE_URL + "service/sign-up";
    public static final String URL_SIGN_UP_FACEBOOK = BuildConfig.BASE_URL + "service/sign-up-facebook";
    public static final String URL_SIGN_OUT = BuildConfig.BASE_URL + "service/sign-out";
    public static final String URL_RESET_PASSWORD = BuildConfig.BASE_URL + "service/reset-password";
    public static final String URL_UPDATE_PASSWORD = BuildConfig.BASE_URL + "service/update-password";
    public static final String URL_GET_PROFILE = BuildConfig.BASE_URL + "service/get-profile";
    public static final String URL_UPDATE_PROFILE = BuildConfig.BASE_URL + "service/update-profile";
    public static final String URL_GET_LERTS = BuildConfig.BASE_URL + "service/get-lerts";
    public static final String URL_GET_LERT = BuildConfig.BASE_URL + "service/get-lert";
    public static final String URL_LERT = BuildConfig.BASE_URL + "service/lert";
    public static final String URL_SEARCH_USER = BuildConfig.BASE_URL + "service/search-user";
    public static final String URL_ADD_FRIEND = BuildConfig.BASE_URL + "service/add-friend";
    public static final String URL_RESPONSE = BuildConfig.BASE_URL + "service/response";
    public static final String URL_ADD_GROUP_TOUR = BuildConfig.BASE_URL + "service/add-group-tour";
    public static final String URL_JOIN_GROUP = BuildConfig.BASE_URL + "service/join-group";
    public static final String URL_GET_FRIENDS = BuildConfig.BASE_URL + "service/get-friends";
    public static final String URL_GET_GROUPS = BuildConfig.BASE_URL + "service/get-groups";
    public static final String URL_GET_MESSAGES = BuildConfig.BASE_URL + "service/get-messages";
    public static final String URL_SEND_CHAT = BuildConfig.BASE_URL + "service/send-chat";
    public static final String URL_GET_LOCATION = BuildConfig.BASE_URL + "service/get-location";
    public static final String URL_ADD_REGISTRATION_ID = BuildConfig.BASE_URL + "service/add-registration-id";
    // endregion

    /**
     * Request envelope filled by Utils.generateRequest. Arguments: 1 app id, 2 request type,
     * 3 device id, 4 user name, 5 password, 6 language, 7 country, 8 last update date (sync
     * cursor), 9 body XML.
     */
    public static final String MSG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<lertParams type=\"%2$s\">"
            + "<common>"
            + "<device>"
            + "<deviceType>ad</deviceType>"
            + "<deviceId>%3$s</deviceId>"
            + "<currentVersion>" + DEVICE_VERSION + "</currentVersion>"
            + "</device>"
            + "<authen><username>%4$s</username><password>%5$s</password></authen>"
            + "<lastedUpdateDate>%8$s</lastedUpdateDate>"
            + "<appId>%1$s</appId>"
            + "<language>%6$s</language>"
            + "<country>%7$s</country>"
            + "</common>"
            + "%9$s"
            + "</lertParams>";

    /**
     * Older request envelope, with another argument order. Arguments: 1 request type, 2 device
     * id, 3 user name, 4 password, 5 language, 6 country, 7 last update date, 8 app id, 9 body
     * XML.
     */
    public static final String OLD_MSG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<lertParams type=\"%1$s\">"
            + "<common>"
            + "<device>"
            + "<deviceType>ad</deviceType>"
            + "<deviceId>%2$s</deviceId>"
            + "<currentVersion>" + DEVICE_VERSION + "</currentVersion>"
            + "</device>"
            + "<authen><username>%3$s</username><password>%4$s</password></authen>"
            + "<lastedUpdateDate>%7$s</lastedUpdateDate>"
            + "<appId>%8$s</appId>"
            + "<language>%5$s</language>"
            + "<country>%6$s</country>"
            + "</common>"
            + "%9$s"
            + "</lertParams>";

    /**
     * Code of the language picked in LanguageActivity or Settings, "TH" until one is picked.
     */
    public static String Device_Languages = "TH";

    /**
     * Set to "true" once a language has been picked in LanguageActivity.
     */
    public static String On_SELECT = "false";
}
