package com.calrolin.bdarenaconnector.data;

import org.json.JSONObject;

/**
 * Payload of a type 3 chat history item: the restriction masks before and after an update, plus
 * who applied it.
 */
public class BDArenaChatHistoryRestrictionUpdateInfo {

    /**
     * Previous Chat room restriction mask
     * before update was applied
     */
    private int oldRestrictionMask;

    /**
     * New Chat room restriction mask
     * after update was applied
     */
    private int newRestrictionMask;

    /**
     * Player data of the administrator applying
     * the restriction update
     */
    private BDArenaPlayerData administratorPlayerData;

    /**
     * Constructor
     */
    public BDArenaChatHistoryRestrictionUpdateInfo(int oldRestrictionMask, int newRestrictionMask, JSONObject adminPlayerData) {

        // The administrator stays null when no object is given, and also when initWith64 rejects
        // the object.
        if (adminPlayerData != null)
            this.administratorPlayerData = BDArenaPlayerData.initWith64(adminPlayerData);

        this.oldRestrictionMask = oldRestrictionMask;
        this.newRestrictionMask = newRestrictionMask;
    }

    public BDArenaPlayerData getAdministratorPlayerData() {
        return administratorPlayerData;
    }

    public int getNewRestrictionMask() {
        return newRestrictionMask;
    }

    public int getOldRestrictionMask() {
        return oldRestrictionMask;
    }
}
