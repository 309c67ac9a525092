package com.calrolin.bdarenaconnector.data;

import com.calrolin.bdarenaconnector.utils.BDBase64;

import java.io.IOException;

import org.json.JSONObject;

/**
 * One chat history entry. For type 0, data holds a String. For type 3 it holds a
 * BDArenaChatHistoryRestrictionUpdateInfo. For every other type it stays null.
 */
public class BDArenaChatHistoryItemData {

    /**
     * Message type
     */
    private int type;

    /**
     * Timestamp of history item in UTC
     */
    private long timestampUTC;

    /**
     * Owner of the history item
     */
    private BDArenaPlayerData playerData;

    /**
     * Detailed data for the history item (i.e. if type == 0, data is a string)
     */
    private Object data;

    /**
     * Constructor
     *
     * @param type Item type
     * @param timestampUTC UTC timestamp of the item
     * @param pData Player data of the item
     * @param data JSON data of the item
     */
    public BDArenaChatHistoryItemData(int type, long timestampUTC, BDArenaPlayerData pData, JSONObject data) {

        this.type = type;
        this.timestampUTC = timestampUTC;
        this.playerData = pData;

        // type 0: text message
        if (type == 0) {

            String message = data.optString("message");

            if (message != null) {

                try {
                    // A decoding failure is swallowed and data stays null, so callers must handle
                    // null even for type 0.
                    this.data = new String(BDBase64.decode(message));
                } catch (IOException e) {}
            }
        // type 3: restriction update
        } else if (type == 3) {

            // Missing masks become -1. A missing administrator object gives a null administrator.
            this.data = new BDArenaChatHistoryRestrictionUpdateInfo(data.optInt(
                "old_restriction_mask", -1),
                data.optInt("new_restriction_mask", -1),
                data.optJSONObject("administrator_player_data"));
        }
    }

    public Object getData() {
        return data;
    }

    public BDArenaPlayerData getPlayerData() {
        return playerData;
    }

    public long getTimestampUTC() {
        return timestampUTC;
    }

    public int getType() {
        return type;
    }
}
