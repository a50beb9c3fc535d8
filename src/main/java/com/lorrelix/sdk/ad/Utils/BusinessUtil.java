/*
 * Device facts for the ad code: the external-storage folder for downloaded apks, and whether the
 * phone is an OPPO or vivo.
 */
package com.lorrelix.sdk.ad.Utils;

import android.os.Build;
import android.os.Environment;

public class BusinessUtil {

    /**
     * The folder the apks are downloaded to.
     */
    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory() + "/lorrelix/apks";

    /**
     * True on OPPO and vivo devices, told by their manufacturer.
     */
    public static boolean isOVDevice() {
        String manufacturer = Build.MANUFACTURER;
        // The constant is the receiver, so case is ignored and a null manufacturer gives false.
        return "oppo".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(manufacturer);
    }
}
