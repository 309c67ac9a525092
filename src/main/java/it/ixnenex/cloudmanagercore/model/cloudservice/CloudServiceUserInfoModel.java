/*
 * Holds the signed-in account's identity in serializable fields filled through setters.
 */
package it.ixnenex.cloudmanagercore.model.cloudservice;

import java.io.Serializable;

/**
 * The signed-in user of a cloud account. dispayName is the name shown for the account (the
 * services put the e-mail address there where they have one).
 */
public class CloudServiceUserInfoModel implements Serializable {

    /**
     * name and dispayName are separate; setName does not change what getDispayName returns.
     */
    private String name;
    private String account_id;
    private String email;
    private String photoUrl;
    /**
     * False until setEmailVerifiedIfNeeded is called, which stores whatever it is given.
     */
    private boolean emailVerified;
    /**
     * Spelled dispayName, and its accessors follow that spelling; renaming the field changes the
     * serialized form.
     */
    private String dispayName;

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setEmailVerifiedIfNeeded(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getDispayName() {
        return dispayName;
    }

    public void setDispayName(String dispayName) {
        this.dispayName = dispayName;
    }
}
