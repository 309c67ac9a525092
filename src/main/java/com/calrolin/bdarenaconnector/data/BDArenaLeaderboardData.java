package com.calrolin.bdarenaconnector.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrolin.bdarenaconnector.utils.BDBase64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboard id and title, passable between components as a Parcelable.
 */
public class BDArenaLeaderboardData implements Parcelable {

    /**
     * -1 and "" hold only until a setter, the parser or a parcel replaces them.
     */
    private int leaderboardId = -1;
    private String leaderboardTitle = "";

    /**
     * Default constructor
     */
    public BDArenaLeaderboardData() {}

    /**
     * @brief Constructor from Parcel.
     *
     * @param p Parcel from which this instance has to be constructed.
     */
    public BDArenaLeaderboardData(Parcel p)
    {
        // Fields come back in the order writeToParcel wrote them.
        this.readFromParcel(p);
    }

    /**
     * @brief Init with params
     *
     * @param response JSON object holding the leaderboard fields
     */
    public static BDArenaLeaderboardData initWithParams(JSONObject response) throws IOException, JSONException {
        // Both id and leaderboard_title are required. A missing key throws JSONException, and a
        // bad Base64 title throws IOException.
        BDArenaLeaderboardData leaderboardData = new BDArenaLeaderboardData();

        leaderboardData.setLeaderboardId(response.getInt("id"));
        leaderboardData.setLeaderboardTitle(new String(BDBase64.decode(response.getString("leaderboard_title"))));

        return leaderboardData;
    }

    /**
     * @brief Implements the Parcelable interface
     *
     * @return Returns an integer indicating the type of remaining marshaled objects of this object.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * Returns the value for the leaderboard identifier
     *
     * @return Returns the value for the leaderboard identifier
     */
    public int getLeaderboardId() {
        return leaderboardId;
    }

    /**
     * Returns the title of the current leaderboard. This method can return an empty string.
     *
     * @return Returns the title of the current leaderboard
     */
    public String getLeaderboardTitle() {
        return leaderboardTitle;
    }

    /**
     * Sets the value for the leaderboard identifier
     *
     * @param leaderboardId Leaderboard ID
     */
    public void setLeaderboardId(final int leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    /**
     * Sets the title of the current leaderboard
     *
     * @param leaderboardTitle Leaderboard title
     */
    public void setLeaderboardTitle(final String leaderboardTitle) {
        this.leaderboardTitle = leaderboardTitle;
    }

    /**
     * @brief Helper function read data from parcel.
     *
     * @param p Parcel to read the data from.
     */
    private void readFromParcel(Parcel p)
    {
        // The read order must match writeToParcel: an int, then a string.
        leaderboardId = p.readInt();
        leaderboardTitle = p.readString();
    }

    /**
     * @brief Implements the Parcelable interface
     *
     * @param dest The parcel into which the object should be marshaled
     * @param flags Extra flags about how the object should be written. May be 0 or `PARCELABLE_WRITE_RETURN_VALUE`.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel mirrors this order, so change both together.
        dest.writeInt(leaderboardId);
        dest.writeString(leaderboardTitle);
    }

    /**
     * @brief Implements the Parcelable interface
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public BDArenaLeaderboardData createFromParcel(Parcel source) {
            // Parcelable requires this factory to rebuild instances from a parcel.
            return new BDArenaLeaderboardData(source);
        }

        @Override
        public BDArenaLeaderboardData[] newArray(int size) {
            return new BDArenaLeaderboardData[size];
        }
    };
}
