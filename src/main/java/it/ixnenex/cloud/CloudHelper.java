/*
 * Provides helpers for cloud authorization and paths: random URL-safe Base64 tokens, fixed Drive
 * and OneDrive scope strings, an unchanged refresh token, and a root path chosen by an integer
 * cloud type.
 */
package it.ixnenex.cloud;

import android.util.Base64;

import java.security.SecureRandom;

public class CloudHelper {

    public static String unchanged(String oldRefreshToken) {
        return oldRefreshToken;
    }

    /**
     * Fills size bytes from SecureRandom and encodes them as URL-safe Base64 with no padding or
     * line breaks, so 32 bytes yield 43 characters.
     */
    public static String randomToken(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String driveScope() {
        return "https://www.googleapis.com/auth/drive";
    }

    public static String oneDriveScope() {
        return "onedrive.readwrite" + " " + "offline_access";
    }


    /**
     * Cloud type 2 maps to "drive/root" and 3 to "root"; any other value yields an empty string.
     */
    public static String driveRootPath(int cloudType) {
        switch (cloudType) {
            case 2:
                return "drive/root";
            case 3:
                return "root";
            default:
                return "";
        }
    }
}
