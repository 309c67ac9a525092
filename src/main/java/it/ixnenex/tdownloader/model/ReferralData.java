/*
 * Plain holder for referral state: a timestamp recorded for referral activation and a map from
 * string IDs to booleans. It has no Realm or Gson annotations, and each setter simply replaces its
 * field.
 */
package it.ixnenex.tdownloader.model;

import java.util.HashMap;

public class ReferralData
{
    // PROPERTIES ****************************************************************************************************
    private long activationReferralTimeStamp;
    private HashMap<String, Boolean> userInstalledUIDs;

    // METHODS INTERFACE *********************************************************************************************
    public ReferralData() {
    }

    // METHODS *******************************************************************************************************
    public long getActivationReferralTimeStamp() {
        return activationReferralTimeStamp;
    }

    /**
     * Returns the stored map itself, so a caller's edits show up in this object; it is null until
     * setUserInstalledUID runs.
     */
    public HashMap<String, Boolean> getUserInstalledUID() {
        return userInstalledUIDs;
    }

    public void setActivationReferralTimeStamp(long activationReferralTimeStamp) {
        this.activationReferralTimeStamp = activationReferralTimeStamp;
    }

    public void setUserInstalledUID(HashMap<String, Boolean> userInstalledUIDs) {
        this.userInstalledUIDs = userInstalledUIDs;
    }
}
