/*
 * Builds timestamped request tokens of the form seconds:md5 for score posting, achievement
 * reporting and password reset, plus a hashed device identifier. Each signer first hashes the
 * Base64 of two credential strings. It then puts a number derived from the timestamp and ids into
 * a CR-separated line together with that hash, Base64-encodes the line and hashes it again. The
 * token's prefix is the same timestamp used inside the hash, so the receiver can recompute it.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;

public class BDHashing {

    /**
     * Generate hash for auid, leaderboardId, score, access token and app key
     */
    public static String hashForPostScore(BDParams parameters){
        String auid = (String)parameters.get("auid");
        String leaderboardId = (String)parameters.get("leaderboardId");
        String score = (String) parameters.get("score");

        // Unix seconds, shared by the hashed text and the returned prefix.
        long timeStamp = System.currentTimeMillis() / 1000;

        //hash for auth
        String authString = (String)parameters.get("accessToken") + (String)parameters.get("appKey");
        byte[] authBytes =  authString.getBytes();
        String encodedAuthString = BDBase64.encodeBytes(authBytes);
        String hashAuth = BDUtils.md5(encodedAuthString);

        //hash for data
        String dataString = timeStamp + "\r"
                + ((long) Integer.parseInt(auid) * Integer.parseInt(leaderboardId) + Integer.parseInt(score) + 100 + timeStamp) + "\r" + hashAuth;
        // The middle field is auid × leaderboardId + score + 100 + timestamp, multiplied in long
        // to avoid int overflow. E.g. auid 2, board 3 and score 10 at 1000 s give 1116. A
        // non-numeric id or score throws NumberFormatException.
        byte[] dataBytes = dataString.getBytes();
        String encodedDataString = BDBase64.encodeBytes(dataBytes);
        String hashData = BDUtils.md5(encodedDataString);

        return timeStamp + ":" + hashData;
    }

    /**
     * Generate hash for auid, achievementId, percentComplete
     */
    public static String hashForReportAchievement(BDParams parameters){

        Integer auid = (Integer)parameters.get("auid");
        Integer achievementId = (Integer)parameters.get("achievementId");
        Float percentComplete = (Float) parameters.get("percentComplete");

        long timeStamp = System.currentTimeMillis() / 1000;

        // Here the app key comes before the token, the reverse of hashForPostScore.
        String accessToken = (String)parameters.get("accessToken");
        //hash for auth
        String authString = (String)parameters.get("appKey") + accessToken;

        byte[] authBytes =  authString.getBytes();
        String encodedAuthString = BDBase64.encodeBytes(authBytes);
        String hashAuth = BDUtils.md5(encodedAuthString);

        //hash for data
        String dataString = timeStamp + "\r" + (timeStamp - ((long)auid.intValue() * achievementId.intValue() - percentComplete.intValue() + 100)) + "\r" + hashAuth ;
        byte[] dataBytes = dataString.getBytes();
        String encodedDataString = BDBase64.encodeBytes(dataBytes);
        String hashData = BDUtils.md5(encodedDataString);

        return timeStamp + ":" + hashData;
    }

    @SuppressLint("DefaultLocale")
    public static String hashForUDID(String russianUDID, String UDIDForVendorOrAndroidID){
        // Joins both identifiers around a fixed separator and uppercases the result before
        // hashing, so the case of either input does not matter.
        return BDUtils.md5((russianUDID + "#fuck_you_old_udid#" + UDIDForVendorOrAndroidID).toUpperCase());
    }

    public static String hashForResetPassword(BDParams parameters){
        String oldEmail = (String)parameters.get("email");
        String userid = (String)parameters.get("auid");
        String accessToken = (String)parameters.get("accessToken");
        String udid = (String)parameters.get("udid");
        long timeStamp = System.currentTimeMillis() / 1000;
        // Throws on an empty udid; only the code of its first character feeds the hash.
        char firstChar = udid.charAt(0);
        int firstCharAscii = firstChar;

        String authString = oldEmail  + accessToken;
        byte[] authBytes =  authString.getBytes();
        String encodedAuthString = BDBase64.encodeBytes(authBytes);

        // Only this method removes CR and LF from both Base64 strings, so the hashed text is one
        // unbroken line.
        encodedAuthString = encodedAuthString.replace("\r", "");
        encodedAuthString = encodedAuthString.replace("\n", "");

        String passToHash = BDUtils.md5(encodedAuthString);
        // E.g. user 5 with a udid starting with 'a' (97) at 1000 s gives 1000 − (485 + 100) = 415.
        String dataString = timeStamp + "\r" + (timeStamp - ((long) Integer.valueOf(userid).intValue() * firstCharAscii +100))+ "\r" + passToHash;

        byte[] dataBytes = dataString.getBytes();

        String encodedDataString = BDBase64.encodeBytes(dataBytes);

        encodedDataString = encodedDataString.replace("\r", "");
        encodedDataString = encodedDataString.replace("\n", "");

        return timeStamp + ":" + BDUtils.md5(encodedDataString);

    }
}
