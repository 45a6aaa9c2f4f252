/*
 * Fixed identifiers for the application: app ID, build variant and the FileProvider authority.
 */
package com.welvazo.baseilertu;

public class AppConstants {
    public static final String APP_ID = "TOURISTPOLICE";
    public static final String BUILD_VARIANT = "tourist_ilertu";
    public static final String FILE_PROVIDER_AUTHORITY = "com.welvazo.touristilu.fileprovider";
}
