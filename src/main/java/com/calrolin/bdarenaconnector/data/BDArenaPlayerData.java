package com.calrolin.bdarenaconnector.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player profile. It is parsed from server JSON where most text fields are Base64, persisted in
 * the PREFS_NAME preferences file, and hashed by encodeProfileData.
 */
public class BDArenaPlayerData {

    /**
     * The player's auid calrolin arena server
     */
    private int auid;

    /**
     * The player's nickname
     */
    private String nickname;

    /**
     * The device name of the player
     */
    private String device_name;

    /**
     * The device type of the player
     */
    private String device_model;

    /**
     * The operating system of the player
     */
    private String device_system_name;

    /**
     * The version of the device operating system
     */
    private String device_system_version;

    /**
     * The player's email
     */
    private String email;

    /**
     * The player's gender
     */
    private String gender;

    /**
     * The player's date of birth
     */
    private int dateOfBirth;

    /**
     * The player's link of the original avatar
     */
    private String avatar_image_original;

    /**
     * The player's link of the original thumb of the avatar
     */
    private String avatar_image_thumb;

    /**
     * Administration role status of the player in the Chat
     *
     * Set to -1 if nothing is specified
     */
    private int chatAdministrationRoleStatus;

    /**
     * Restriction mask applied to the player in the Chat
     *
     * Set to -1 if nothing is specified
     */
    private int chatRoomRestrictionMask;

    /**
     * The deviceSessionToken seed of the player
     */
    private String deviceSessionTokenSeed;

    /**
     * Indicates if the player is already registered
     */
    private boolean registered;

    /**
     * Preferences file name
     */
    public static final String PREFS_NAME = "PlayerDataFile";

    /**
     * Construct
     */
    public BDArenaPlayerData() {
        // -1 means "not specified" for both chat fields. The token seed is only ever filled
        // through its setter.
        this.chatAdministrationRoleStatus = -1;
        this.chatRoomRestrictionMask = -1;
        this.deviceSessionTokenSeed = null;
    }

    /**
     * Create a new instance of the class BDArenaPlayerData using the initialization parameters from the dictionary
     * @param response
     * @return
     */
    public static BDArenaPlayerData initWith64(JSONObject response) {
        // Returns null when nickname or auid is missing, or when nickname or a device field fails
        // to decode. Every other field falls back on its own without rejecting the player.
        String value;
        BDArenaPlayerData pd = new BDArenaPlayerData();

        try {
            value = response.getString("nickname");
            pd.setNickname(new String(BDBase64.decode(value)));

            // Missing device fields default to "" before decoding, so only a bad encoding rejects
            // the player.
            value = response.optString("device_model", "");
            pd.setDeviceModel(new String(BDBase64.decode(value)));

            value = response.optString("device_system_name", "");
            pd.setDeviceSystemName(new String(BDBase64.decode(value)));

            value = response.optString("device_system_version", "");
            pd.setDeviceSystemVersion(new String(BDBase64.decode(value)));

            // auid is read as text and parsed. A non-numeric value throws NumberFormatException,
            // which this catch does not handle.
            pd.setAuid(Integer.valueOf(response.getString("auid")));
        } catch (IOException | JSONException e) {
            return null;
        }

        // A missing or undecodable device_name becomes "-", the same default that loadData uses.
        try {
            value = response.getString("device_name");
            pd.setDeviceName(new String(BDBase64.decode(value)));
        } catch (JSONException | IOException e) {
            pd.setDeviceName("-");
        }

        // email stays null when it is absent or undecodable.
        try {
            value = response.getString("email");
            pd.setEmail(new String(BDBase64.decode(value)));
        } catch (IOException | JSONException e) {}

        try {
            value = response.getString("registered");
            // Only "1" means registered; any other number means not registered. Non-numeric text
            // leaves the default, false.
            pd.setRegistered(Integer.valueOf(value) == 1);
        } catch (NumberFormatException | JSONException e) {}

        try {
            value = response.getString("avatar_image_original");
            pd.setAvatarImageOriginal(new String(BDBase64.decode(value)));
        } catch (IOException | JSONException e) {}

        try {
            value = response.getString("avatar_image_thumb");
            pd.setAvatarImageThumb(new String(BDBase64.decode(value)));
        } catch (IOException | JSONException e) {}

        try {
            value = response.getString("gender");
            // Unlike the other text fields, gender is stored as given and not Base64 decoded.
            pd.setGender(value);
        } catch (JSONException e) {}

        try {
            // getAge subtracts this value from the current year, so it is treated as a year.
            int dateOfBirth = response.getInt("date_of_birth");
            pd.setDateOfBirth(dateOfBirth);
        } catch (JSONException e) {}

        try {
            int chatAdministrationRoleStatus = response.getInt("chat_is_administrator");
            pd.setChatAdministrationRoleStatus(chatAdministrationRoleStatus);
        } catch (JSONException e) {
            // Absent chat fields are reset explicitly to -1, "not specified".
            pd.setChatAdministrationRoleStatus(-1);
        }

        try {
            int chatRoomRestrictionMask = response.getInt("chat_restriction_mask");
            pd.setChatRoomRestrictionMask(chatRoomRestrictionMask);
        } catch (JSONException e) {
            pd.setChatRoomRestrictionMask(-1);
        }

        return pd;
    }

    /**
     * Load the properties of the BDArenaPlayerData object
     *
     * @param context
     * @return
     */
    public static BDArenaPlayerData loadData(Context context) {
        // Rebuilds the player written by saveData. Returns null when no auid or an empty nickname
        // is stored, so null means no saved player.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        BDArenaPlayerData pData = new BDArenaPlayerData();

        // Keys must match saveData. Note that the date key here is "dateOfBirth", not the JSON
        // name "date_of_birth".
        pData.setAuid(settings.getInt("auid", -1));
        pData.setNickname(settings.getString("nickname", ""));
        pData.setDeviceName(settings.getString("device_name", "-"));
        // When nothing is stored, the system name defaults to "Android".
        pData.setDeviceSystemName(settings.getString("device_system_name", "Android"));
        pData.setDeviceSystemVersion(settings.getString("device_system_version", ""));
        pData.setDeviceModel(settings.getString("device_model", ""));
        pData.setRegistered(settings.getBoolean("registered", false));
        pData.setEmail(settings.getString("email", ""));
        pData.setAvatarImageOriginal(settings.getString("avatar_image_original", ""));
        pData.setAvatarImageThumb(settings.getString("avatar_image_thumb", ""));
        pData.setGender(settings.getString("gender", ""));
        pData.setDateOfBirth(settings.getInt("dateOfBirth", 0));
        pData.setChatAdministrationRoleStatus(settings.getInt("chat_is_administrator", -1));
        pData.setChatRoomRestrictionMask(settings.getInt("chat_restriction_mask", -1));

        if (pData.getAuid() == -1 || pData.getNickname().length() == 0) {
            return null;
        }

        return pData;
    }

    /**
     * Save properties in the BDArenaPlayerData object to the shared preferences
     *
     * @param context
     * @param pData
     */
    public static void saveData(Context context, BDArenaPlayerData pData) {
        // Persists every profile field except deviceSessionTokenSeed, which is never saved.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("registered", pData.registered);
        editor.putString("nickname", pData.nickname);
        editor.putInt("auid", pData.auid);
        editor.putString("device_name", pData.device_name);
        editor.putString("device_system_name", pData.device_system_name);
        editor.putString("device_system_version", pData.device_system_version);
        editor.putString("device_model", pData.device_model);
        editor.putString("email", pData.email);
        editor.putString("avatar_image_original", pData.avatar_image_original);
        editor.putString("avatar_image_thumb", pData.avatar_image_thumb);
        editor.putString("gender", pData.gender);
        editor.putInt("dateOfBirth", pData.dateOfBirth);
        editor.putInt("chat_is_administrator", pData.chatAdministrationRoleStatus);
        editor.putInt("chat_restriction_mask", pData.chatRoomRestrictionMask);

        // commit writes synchronously before returning. Its success result is not checked.
        editor.commit();
    }

    /**
     * encode Player profile data
     *
     * @note The encoding algorithm is the following:
     *          s = upper(str([auid]-[nickname]-[email]-[gender]-[date_of_birth]-age-[is_registered]-[avatar_image_original]-[avatar_image_thumb]-[device_model]-[device_system_type]-[os_version]))
     *          hash = MD5(s)
     */
    @SuppressLint("DefaultLocale")
    public String encodeProfileData() {
        // Field order, the "-" separators and the uppercasing all affect the hash. Example: auid
        // 7, nickname "Ann", everything else unset, dateOfBirth 0 and not registered gives
        // "7-ANN---0--1-NO-----". A null field and an empty field produce the same text.
        StringBuffer profileInfo = new StringBuffer();

        profileInfo
                .append(auid + "-" + nickname)
                .append(email != null ? "-" + email : "-")
                .append(gender != null ? "-" + gender : "-")
                .append("-" + dateOfBirth)
                .append("-" + this.getAge())
                .append(registered ? "-YES" : "-NO")
                .append(avatar_image_original != null ? "-" + avatar_image_original : "-")
                .append(avatar_image_thumb != null ? "-" + avatar_image_thumb : "-")
                .append(device_model != null ? "-" + device_model : "-")
                .append(device_system_name != null ? "-" + device_system_name : "-")
                .append(device_system_version != null ? "-" + device_system_version : "-");

        // Because of the uppercasing, fields that differ only in letter case hash the same.
        return BDUtils.md5(profileInfo.toString().toUpperCase());
    }

    /**
     * Get player's age based on the current year and the date of birth
     *
     * @return
     */
    public int getAge() {
        // 0 means no date of birth is known, and the age is then -1.
        if (dateOfBirth == 0) {
            return -1;
        }

        // Only whole years are compared.
        return BDUtils.getYear() - dateOfBirth;
    }

    /**
     * Get the player's auid calrolin arena server
     * @return
     */
    public int getAuid() {
        return auid;
    }

    /**
     * Get the player's link of the original avatar
     * @return
     */
    public String getAvatarImageOriginal() {
        return avatar_image_original;
    }

    /**
     * Get the player's link of the original thumb of the avatar
     * @return
     */
    public String getAvatarImageThumb() {
        return avatar_image_thumb;
    }

    /**
     * Gets the administration role status of the player in the Chat
     *
     * Set to -1 if nothing is specified
     *
     * @return Administration role status
     */
    public int getChatAdministrationRoleStatus() {
        return chatAdministrationRoleStatus;
    }

    /**
     * Gets restriction mask applied to the player in the Chat
     *
     * Set to -1 if nothing is specified
     *
     * @return Restriction mask applied to the player in the Chat
     */
    public int getChatRoomRestrictionMask() {
        return chatRoomRestrictionMask;
    }

    /**
     * Get date of birth
     * @return
     */
    public int getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Get the device type of the player
     */
    public String getDeviceModel() {
        return device_model;
    }

    /**
     * Get the deviceSessionToken seed of the player
     *
     * @return DeviceSessionToken seed
     */
    public String getDeviceSessionTokenSeed() {
        // Null unless setDeviceSessionTokenSeed was called. It is neither parsed nor persisted.
        return deviceSessionTokenSeed;
    }

    /**
     * Get the operating system of the player
     *
     * @return Operating system
     */
    public String getDeviceSystemName() {
        return device_system_name;
    }

    /**
     * Get the version of the device operating system
     *
     * @return OS version
     */
    public String getDeviceSystemVersion() {
        return device_system_version;
    }

    /**
     * Get the device name of the player
     *
     * @return Device name
     */
    public String getDevice_name() {
        return device_name;
    }

    /**
     * Get email
     *
     * @return Email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Get gender
     *
     * @return Gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * Get nickname
     *
     * @return Nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Check if gender is male
     *
     * @return
     */
    public Boolean isMale() {
        // An unset gender counts as not male. Only a value starting with uppercase "M" counts as male.
        return gender != null && gender.startsWith("M");
    }

    /**
     * Indicates if the player is already registered
     *
     * @return Registration status
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Set player's auid calrolin arena server
     *
     * @param auid
     */
    public void setAuid(int auid) {
        this.auid = auid;
    }

    /**
     * Set the player's link of the original avatar
     *
     * @param avatar_image_original
     */
    public void setAvatarImageOriginal(final String avatar_image_original) {
        this.avatar_image_original = avatar_image_original;
    }

    /**
     * Set the player's link of the original thumb of the avatar
     *
     * @param avatar_image_thumb
     */
    public void setAvatarImageThumb(final String avatar_image_thumb) {
        this.avatar_image_thumb = avatar_image_thumb;
    }

    /**
     * Sets the administration role status of the player in the Chat
     *
     * Set to -1 if nothing is specified
     *
     * @param status Administration role status
     */
    public void setChatAdministrationRoleStatus(final int status) {
        this.chatAdministrationRoleStatus = status;
    }

    /**
     * Sets restriction mask applied to the player in the Chat
     *
     * Set to -1 if nothing is specified
     *
     * @param status  restriction mask applied to the player in the Chat
     */
    public void setChatRoomRestrictionMask(final int status) {
        this.chatRoomRestrictionMask = status;
    }

    /**
     * Set date of birth
     *
     * @param dateOfBirth Date of birth
     */
    public void setDateOfBirth(int dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Set the device type of the player
     */

    public void setDeviceModel(String device_model) {
        this.device_model = device_model;
    }

    /**
     * Set the device name of the player
     *
     * @param device_name Device name
     */
    public void setDeviceName(String device_name) {
        this.device_name = device_name;
    }

    /**
     * Set the deviceSessionToken seed of the player
     *
     * @param seed DeviceSessionToken seed
     */
    public void setDeviceSessionTokenSeed(final String seed) {
        this.deviceSessionTokenSeed = seed;
    }

    /**
     * Set the operating system of the player
     *
     * @param device_system_name Operating system name
     */
    public void setDeviceSystemName(String device_system_name) {
        this.device_system_name = device_system_name;
    }

    /**
     * Set the version of the device operating system
     *
     * @param device_system_version OS version
     */
    public void setDeviceSystemVersion(String device_system_version) {
        this.device_system_version = device_system_version;
    }

    /**
     * Set email
     *
     * @param email Email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Set gender
     *
     * @param gender Gender
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Set nickname
     *
     * @param nickname Nickname
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Set player registration status
     *
     * @param registered Registration status
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
