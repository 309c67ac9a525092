/*
 * Gson maps the account answer into these fields; @SerializedName ties the camel-case fields to
 * the API's snake-case keys, and the display name sits one level down in Name.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of users/get_current_account.
 */
public class DropBoxUserInfo {

    /**
     * Null if the answer lacks a name object; the shown name is reached through
     * getName().getDisplayName().
     */
    private Name name;
    /**
     * Gson matches the annotation string, not the field name, so a field rename keeps working
     * while a changed string stops the field from filling.
     */
    @SerializedName("account_id")
    private String accountId;
    private String email;
    @SerializedName("profile_photo_url")
    private String profilePhotoUrl;
    /**
     * A missing key leaves false.
     */
    @SerializedName("email_verified")
    private boolean emailVerified;

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public static class Name {

        @SerializedName("display_name")
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }
}
