/*
 * Holds the connector's UI appearance settings as static fields that every caller shares, read and
 * written through static getters and setters. No instances are created. Most visual elements have
 * two parallel settings: a direct value (a Drawable or an int color) and an Android resource id.
 * Many of these start at -1. init(Context) looks up five resource ids by name in the host app's
 * package and overwrites those fields, so earlier setter calls for them are lost. The
 * notification-panel flag is not stored here; it is forwarded to BDArenaSettings.
 */
package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.calrolin.bdarenaconnector.core.BDArenaSettings;

/**
 * No field is synchronized or volatile, so a write made on one thread has no guaranteed visibility
 * on another.
 */
public class BDArenaUISettings {
    /**
     * Direct drawables for the three section backgrounds. They stay null until a setter runs and
     * sit alongside the resource ids declared below.
     */
    private static Drawable ACHIEVEMENT_BACKGROUND_DRAWABLE;
    private static Drawable LEADERBOARD_BACKGROUND_DRAWABLE;
    private static Drawable ME_BACKGROUND_DRAWABLE;

    /**
     * Background resource ids for the achievements, leaderboard and Me sections start at -1 and
     * change only through their setters.
     */
    private static int ACHIEVEMENT_BACKGROUND_ID = -1;
    private static int AchievementsPercentageRingColor_Id;
    /**
     * These four ids, and BACKGROUND_ID, are given values only by init or their setters. Before
     * either runs they hold Java's default of 0, which is also what getIdentifier returns when a
     * name is not found.
     */
    private static int ButtonColorID;
    private static int BASE_COLOR_ID;
    private static int AvatarImageBorderColorID;
    private static int BACKGROUND_ID;
    private static int LEADERBOARD_BACKGROUND_ID = -1;
    private static int ME_BACKGROUND_ID = -1;
    /**
     * Text-related color resource ids start at platform white (text, button text, privacy policy)
     * or platform black (text-field border and font). These are resource ids, not color values.
     */
    private static int UITextColor_Id = android.R.color.white;
    private static int UIButtonTextColor_Id = android.R.color.white;
    private static int UIPrivacyPolicyTextColor_Id = android.R.color.white;

    private static int UITextFieldBorderColor_Id = android.R.color.black;
    private static int UITextFieldFontColor_Id = android.R.color.black;

    /**
     * Raw color ints start at -1. As an Android ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
     */
    private static int defaultAvatarImageResource = -1;
    private static int UITextFieldBorderColor = -1;
    private static int UITextFieldFontColor = -1;
    private static int UITextColor = -1;
    private static int UIButtonTextColor = -1;
    private static int UIPrivacyPolicyTextColor = -1;

    /**
     * Each button style has a Drawable, null until set, and a resource id starting at -1. Getters
     * return the stored field unchanged.
     */
    private static Drawable loginLogoutButtonDrawable;
    private static int loginLogoutButtonResource = -1;
    private static Drawable editRegisterButtonDrawable;
    private static int editRegisterButtonResource = -1;
    private static Drawable passwordEditChangeButtonDrawable;
    private static int passwordEditChangeButtonResource = -1;
    private static Drawable genderButtonDrawable;
    private static int genderButtonResource = -1;
    private static Drawable ageButtonDrawable;
    private static int ageButtonResource = -1;
    private static Drawable dialogConfirmButtonDrawable;
    private static int dialogConfirmButtonResource = -1;
    private static Drawable dialogCancelButtonDrawable;
    private static int dialogCancelButtonResource = -1;

    /**
     * Singular and plural wording for leaderboard points. Both are null until set; no default text
     * is supplied here.
     */
    private static String leaderboardsStringForPoint;
    private static String leaderboardsStringForPoints;

    /**
     * The direct ring, base, button and avatar-border colors start at -1. They are separate from
     * the matching resource ids that init fills.
     */
    private static int AchievementsPercentageRingColor = -1;
    private static int baseColor = -1;
    private static int buttonColor = -1;
    private static int avatarImageBorderColor = -1;

    /**
     * The local player's age and gender are shown in the Me section unless turned off.
     */
    private static boolean showLocalPlayerAgeInMeSection = true;
    private static boolean showLocalPlayerGenderInMeSection = true;

    /**
     * Java booleans default to false, so the Me, leaderboards and achievements tabs all report
     * hidden until their setShow... setters pass true.
     */
    private static boolean TAB_ME_VISIBLE;
    private static boolean TAB_LEADERBOARDS_VISIBLE;
    private static boolean TAB_ACHIEVEMENTS_VISIBLE;
    /**
     * Starts at -1; no range check is applied when it is set.
     */
    private static int tabBarDefaultSelectedIndex = -1;

    /**
     * UITextViewTypeface is what the bold getter and setter use, and UIDefaultTypeface is what the
     * normal ones use. Both are null until set.
     */
    private static Typeface UITextViewTypeface;
    private static Typeface UIDefaultTypeface;


    /**
     * Each lookup resolves a resource name against the package of the given Context through
     * Resources.getIdentifier. For example, if "avatar_image_border" is not defined as a color
     * there, AvatarImageBorderColorID becomes 0. Calling init again repeats the lookups and
     * overwrites any ids set in between.
     */
    protected static void init(Context context) {
        // The same "red_arena" color name is resolved for the ring color, the button color and the
        // base color, so all three hold the same id until a setter changes one of them.
        AchievementsPercentageRingColor_Id = context.getResources().getIdentifier("red_arena", "color", context.getPackageName());
        ButtonColorID = context.getResources().getIdentifier("red_arena", "color", context.getPackageName());
        AvatarImageBorderColorID = context.getResources().getIdentifier("avatar_image_border", "color", context.getPackageName());
        // This lookup uses the "drawable" resource type, not "color", so BACKGROUND_ID refers to a
        // drawable resource.
        BACKGROUND_ID = context.getResources().getIdentifier("bdarenaconnector_background_dark_gray", "drawable", context.getPackageName());
        BASE_COLOR_ID = context.getResources().getIdentifier("red_arena", "color", context.getPackageName());
    }

    public static Drawable getAchievementBackgroundDrawable() {
        return ACHIEVEMENT_BACKGROUND_DRAWABLE;
    }

    public static int getAchievementsBackgroundResource() { return ACHIEVEMENT_BACKGROUND_ID; }

    public static int getAchievementsPercentageRingColor() {
        return AchievementsPercentageRingColor;
    }

    public static int getAchievementsPercentageRingColorResource() { return AchievementsPercentageRingColor_Id; }

    public static Drawable getAgeButtonDrawable() { return ageButtonDrawable; }

    public static int getAgeButtonResource() { return ageButtonResource; }

    public static int getAvatarImageBorderColor() {
        return avatarImageBorderColor;
    }

    public static int getAvatarImageBorderColorResource() {
        return AvatarImageBorderColorID;
    }

    public static int getBackgroundResource() {
        return BACKGROUND_ID;
    }

    public static int getBaseColor() {
        return baseColor;
    }

    public static int getBaseColorResource() {
        return BASE_COLOR_ID;
    }

    /**
     * Returns the typeface stored through setBoldTypeface, or null if it was never set.
     */
    public static Typeface getBoldTypeface() {
        return UITextViewTypeface;
    }

    public static int getButtonColor() {
        return buttonColor;
    }

    /**
     * The value holds whatever init or the last setButtonColorResource call stored, whichever ran
     * later.
     */
    public static int getButtonColorResource() { return ButtonColorID; }

    public static int getButtonTextColorResource() { return UIButtonTextColor_Id; }

    public static int getDefaultAvatarImageResource() { return defaultAvatarImageResource; }

    public static Drawable getDialogCancelButtonDrawable() { return dialogCancelButtonDrawable; }

    public static int getDialogCancelButtonResource() { return dialogCancelButtonResource; }

    public static Drawable getDialogConfirmButtonDrawable() { return dialogConfirmButtonDrawable; }

    public static int getDialogConfirmButtonResource() { return dialogConfirmButtonResource; }

    public static Drawable getEditRegisterButtonDrawable() { return editRegisterButtonDrawable; }

    public static int getEditRegisterButtonResource() { return editRegisterButtonResource; }

    public static Drawable getGenderButtonDrawable() { return genderButtonDrawable; }

    public static int getGenderButtonResource() { return genderButtonResource; }


    public static Drawable getLeaderboardBackgroundDrawable() {
        return LEADERBOARD_BACKGROUND_DRAWABLE;
    }

    public static int getLeaderboardsBackgroundResource() { return LEADERBOARD_BACKGROUND_ID; }

    public static String getLeaderboardsStringForPoint() {
        return leaderboardsStringForPoint;
    }

    public static String getLeaderboardsStringForPoints() {
        return leaderboardsStringForPoints;
    }

    public static Drawable getLoginLogoutButtonDrawable() { return loginLogoutButtonDrawable; }

    public static int getLoginLogoutButtonResource() { return loginLogoutButtonResource; }

    public static Drawable getMeBackgroundDrawable() {
        return ME_BACKGROUND_DRAWABLE;
    }

    public static int getMeBackgroundResource() { return ME_BACKGROUND_ID; }

    /**
     * Returns the typeface stored through setNormalTypeface, or null if it was never set.
     */
    public static Typeface getNormalTypeface() {
        return UIDefaultTypeface;
    }

    public static Drawable getPasswordEditChangeButtonDrawable() { return passwordEditChangeButtonDrawable; }

    public static int getPasswordEditChangeButtonResource() { return passwordEditChangeButtonResource; }

    public static int getPrivacyPolicyTextColorResource() { return UIPrivacyPolicyTextColor_Id; }

    /**
     * Gives -1 unless setTabBarDefaultSelectedIndex was called.
     */
    public static int getTabBarDefaultSelectedIndex() {
        return tabBarDefaultSelectedIndex;
    }

    public static int getTextColorResource() { return UITextColor_Id; }

    public static int getTextFieldBorderColorResource() { return UITextFieldBorderColor_Id; }

    public static int getTextFieldFontColorResource() { return UITextFieldFontColor_Id; }

    /**
     * These getters return raw color ints that start at -1. They are separate from the
     * ...ColorResource getters, which return resource ids.
     */
    public static int getUIButtonTextColor() { return UIButtonTextColor; }

    public static int getUIPrivacyPolicyTextColor() { return UIPrivacyPolicyTextColor; }

    public static int getUITextColor() { return UITextColor; }

    public static int getUITextFieldBorderColor() { return UITextFieldBorderColor; }

    public static int getUITextFieldFontColor() { return UITextFieldFontColor; }

    public static void setAchievementBackgroundDrawable(Drawable achievementBackgroundDrawable) {
        ACHIEVEMENT_BACKGROUND_DRAWABLE = achievementBackgroundDrawable;
    }

    /**
     * Overwrites the previous id; nothing ties it to the achievement drawable field, so both can
     * be set at once.
     */
    public static void setAchievementsBackgroundResource(int achievementsBackgroundResource) { ACHIEVEMENT_BACKGROUND_ID = achievementsBackgroundResource; }

    public static void setAchievementsPercentageRingColor(int achievementsPercentageRingColor) {
        AchievementsPercentageRingColor = achievementsPercentageRingColor;
    }

    /**
     * Setting this before init is called has no lasting effect, because init reassigns the field
     * from the "red_arena" lookup.
     */
    public static void setAchievementsPercentageRingColorResource(int achievementsPercentageRingColor) {
        AchievementsPercentageRingColor_Id = achievementsPercentageRingColor;
    }

    public static void setAgeButtonDrawable(Drawable ageButtonDrawable) { BDArenaUISettings.ageButtonDrawable = ageButtonDrawable; }

    public static void setAgeButtonResource(int resource) { ageButtonResource = resource; }

    public static void setAvatarImageBorderColor(int avatarImageBorderColor) {
        BDArenaUISettings.avatarImageBorderColor = avatarImageBorderColor;
    }

    /**
     * Like the other ids that init fills, this is overwritten if init runs after it.
     */
    public static void setAvatarImageBorderColorResource(int resourceID) {
        AvatarImageBorderColorID = resourceID;
    }

    /**
     * Takes a drawable resource id. A later init call replaces it with the id looked up for the
     * default dark-gray background name.
     */
    public static void setBackgroundResource(int resourceID) { BACKGROUND_ID = resourceID; }

    public static void setBaseColor(int baseColor) {
        BDArenaUISettings.baseColor = baseColor;
    }

    /**
     * Changing the base color id leaves the ring and button ids alone, even though init starts all
     * three from the same name.
     */
    public static void setBaseColorResource(int baseColor) { BASE_COLOR_ID = baseColor; }

    /**
     * Stores the typeface in the same field that getBoldTypeface returns.
     */
    public static void setBoldTypeface(Typeface typefaceBold) {
        UITextViewTypeface = typefaceBold;
    }

    public static void setButtonColor(int buttonColor) {
        BDArenaUISettings.buttonColor = buttonColor;
    }

    public static void setButtonColorResource(int buttonColor) { ButtonColorID = buttonColor; }

    public static void setButtonTextColorResource(int resource) { UIButtonTextColor_Id = resource; }

    public static void setDefaultAvatarImageResource(int resource) { defaultAvatarImageResource = resource; }

    public static void setDialogCancelButtonDrawable(Drawable dialogCancelButtonDrawable) { BDArenaUISettings.dialogCancelButtonDrawable = dialogCancelButtonDrawable; }

    public static void setDialogCancelButtonResource(int resource) { dialogCancelButtonResource = resource; }

    public static void setDialogConfirmButtonDrawable(Drawable dialogConfirmButtonDrawable) { BDArenaUISettings.dialogConfirmButtonDrawable = dialogConfirmButtonDrawable; }

    public static void setDialogConfirmButtonResource(int resource) { dialogConfirmButtonResource = resource; }

    public static void setEditRegisterButtonDrawable(Drawable editRegisterButtonDrawable) { BDArenaUISettings.editRegisterButtonDrawable = editRegisterButtonDrawable; }

    public static void setEditRegisterButtonResource(int resource) { editRegisterButtonResource = resource; }

    public static void setGenderButtonDrawable(Drawable genderButtonDrawable) { BDArenaUISettings.genderButtonDrawable = genderButtonDrawable; }

    public static void setGenderButtonResource(int resource) { genderButtonResource = resource; }


    public static void setLeaderboardBackgroundDrawable(Drawable leaderboardBackgroundDrawable) {
        LEADERBOARD_BACKGROUND_DRAWABLE = leaderboardBackgroundDrawable;
    }

    public static void setLeaderboardsBackgroundResource(int leaderboardsBackgroundResource) { LEADERBOARD_BACKGROUND_ID = leaderboardsBackgroundResource; }

    /**
     * Stored as given; a null argument leaves the getter returning null.
     */
    public static void setLeaderboardsStringForPoint(String leaderboardsStringForPoint) {
        BDArenaUISettings.leaderboardsStringForPoint = leaderboardsStringForPoint;
    }

    public static void setLeaderboardsStringForPoints(String leaderboardsStringForPoints) {
        BDArenaUISettings.leaderboardsStringForPoints = leaderboardsStringForPoints;
    }

    public static void setLoginLogoutButtonDrawable(Drawable loginLogoutButtonDrawable) { BDArenaUISettings.loginLogoutButtonDrawable = loginLogoutButtonDrawable; }

    public static void setLoginLogoutButtonResource(int resource) { loginLogoutButtonResource = resource; }

    public static void setMeBackgroundDrawable(Drawable meBackgroundDrawable) {
        ME_BACKGROUND_DRAWABLE = meBackgroundDrawable;
    }

    public static void setMeBackgroundResource(int meBackgroundResource) {
        ME_BACKGROUND_ID = meBackgroundResource;
    }

    public static void setNormalTypeface(Typeface typefaceNormal) {
        UIDefaultTypeface = typefaceNormal;
    }

    public static void setPasswordEditChangeButtonDrawable(Drawable passwordEditChangeButtonDrawable) { BDArenaUISettings.passwordEditChangeButtonDrawable = passwordEditChangeButtonDrawable; }

    public static void setPasswordEditChangeButtonResource(int resource) { passwordEditChangeButtonResource = resource; }

    public static void setPrivacyPolicyTextColorResource(int resource) { UIPrivacyPolicyTextColor_Id = resource; }

    /**
     * These three setters are the only way the tab-visibility flags become true.
     */
    public static void setShowAchievementsSection(boolean showSection) {
        TAB_ACHIEVEMENTS_VISIBLE = showSection;
    }

    public static void setShowLeaderboardsSection(boolean showSection) {
        TAB_LEADERBOARDS_VISIBLE = showSection;
    }

    public static void setShowLocalPlayerAgeInMeSection(boolean show) { showLocalPlayerAgeInMeSection = show; }

    public static void setShowLocalPlayerGenderInMeSection(boolean show) { showLocalPlayerGenderInMeSection = show; }

    public static void setShowMeSection(boolean showSection) {
        TAB_ME_VISIBLE = showSection;
    }

    /**
     * Nothing is stored in this class; the flag is passed straight to BDArenaSettings, which then
     * holds the value.
     */
    public static void setShowNotificationPanel(boolean showBannerPanel) {
        BDArenaSettings.setShowNotificationPanel(showBannerPanel);
    }

    /**
     * Any int is accepted, including negatives and values beyond the number of tabs.
     */
    public static void setTabBarDefaultSelectedIndex(int index) { tabBarDefaultSelectedIndex = index; }

    public static void setTextColorResource(int resource) { UITextColor_Id = resource; }

    public static void setTextFieldBorderColorResource(int resource) { UITextFieldBorderColor_Id = resource; }

    public static void setTextFieldFontColorResource(int resource) { UITextFieldFontColor_Id = resource; }

    public static void setUIButtonTextColor(int uiButtonTextColor) {
        UIButtonTextColor = uiButtonTextColor;
    }

    public static void setUIPrivacyPolicyTextColor(int uiPrivacyPolicyTextColor) {
        UIPrivacyPolicyTextColor = uiPrivacyPolicyTextColor;
    }

    public static void setUITextColor(int uiTextColor) {
        UITextColor = uiTextColor;
    }

    /**
     * Stores a raw color int for the text-field border. The border's resource id is kept
     * separately through setTextFieldBorderColorResource.
     */
    public static void setUITextFieldBorderColor(int uiTextFieldColorHighlighted) {
        UITextFieldBorderColor = uiTextFieldColorHighlighted;
    }

    public static void setUITextFieldFontColor(int uiTextFieldColor) {
        UITextFieldFontColor = uiTextFieldColor;
    }

    /**
     * These two methods read the flags set through setShowLocalPlayerAgeInMeSection and
     * setShowLocalPlayerGenderInMeSection. Both default to true.
     */
    public static boolean showLocalPlayerAgeInMeSection() {
        return showLocalPlayerAgeInMeSection;
    }

    public static boolean showLocalPlayerGenderInMeSection() {
        return showLocalPlayerGenderInMeSection;
    }

    /**
     * Returns false unless setShowAchievementsSection(true) was called earlier.
     */
    public static boolean showsAchievementsSection() {
        return TAB_ACHIEVEMENTS_VISIBLE;
    }

    public static boolean showsLeaderboardsSection() {
        return TAB_LEADERBOARDS_VISIBLE;
    }

    public static boolean showsMeSection() {
        return TAB_ME_VISIBLE;
    }

    /**
     * Reads the value held by BDArenaSettings, so it also reflects changes made there directly and
     * not through setShowNotificationPanel here.
     */
    public static boolean showsNotificationPanel() {
        return BDArenaSettings.showsNotificationPanel();
    }
}
