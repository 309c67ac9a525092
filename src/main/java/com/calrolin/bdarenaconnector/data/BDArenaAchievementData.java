package com.calrolin.bdarenaconnector.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrolin.bdarenaconnector.utils.BDBase64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Achievement record parsed from a server JSON object. It implements Parcelable so it can be
 * passed between Android components.
 */
public class BDArenaAchievementData implements Parcelable {

    /**
     * The achievement identifier
     */
    private int achievementId;

    /**
     * The player's current progress for this achievement in percent
     */
    private float percentComplete;

    /**
     * The achievement's points in points
     */
    private int points;

    /**
     * The achievement's title
     */
    private String achievementTitle;

    /**
     * The achievement's description
     */
    private String achievementDescription;

    /**
     * The achievement's image URL
     */
    private String achievementImageUrl;

    /**
     * Default constructor
     */
    public BDArenaAchievementData() {}

    /**
     * @brief Constructor from Parcel.
     *
     * @param p Parcel from which this instance has to be constructed.
     */
    public BDArenaAchievementData(Parcel p)
    {
        // Fields come back in the order writeToParcel wrote them.
        this.readFromParcel(p);
    }

    /**
     * @brief Init achievement object with JSONObject
     *
     * @param response JSON object holding the achievement fields
     */
    public static BDArenaAchievementData initWithParams(JSONObject response) throws IOException, JSONException {
        // Builds an achievement from a server response. id, percent_complete, points, title and
        // description are required, and a missing key throws JSONException. Title and description
        // are Base64 text, and a bad encoding throws IOException. Only the image is optional.
        BDArenaAchievementData achievementData = new BDArenaAchievementData();

        achievementData.setAchievementId(response.getInt("id"));
        // percent_complete is read as text and then parsed, so "42.5" gives 42.5f. Text that is
        // not a number throws NumberFormatException to the caller.
        achievementData.setPercentComplete(Float.valueOf(response.getString("percent_complete")));
        achievementData.setPoints(response.getInt("points"));
        // The decoded bytes become a String using the platform default charset.
        achievementData.setAchievementTitle(new String(BDBase64.decode(response.getString("title"))));
        achievementData.setAchievementDescription(new String(BDBase64.decode(response.getString("description"))));

        // A missing image key leaves the URL null instead of failing the whole parse. A present
        // but badly encoded image still throws IOException.
        try {
            String img = response.getString("image");

            achievementData.setAchievementImageUrl(new String(BDBase64.decode(img)));
        } catch (JSONException e) {
            achievementData.setAchievementImageUrl(null);
        }

        return achievementData;
    }

    /**
     * @brief Implements the Parcelable interface
     *
     * @return Returns an integer indicating the type of remaining marshaled objects of the object.
     */
    public int describeContents()
    {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    /**
     * Returns the achievement description
     *
     * @return Returns the achievement description
     */
    public String getAchievementDescription() {
        return achievementDescription;
    }

    /**
     * Returns the achievement ID
     *
     * @return Returns the achievement ID
     */
    public int getAchievementId() {
        return achievementId;
    }

    /**
     * Returns the achievement image URL. This method can return null if no image URL is available.
     *
     * @return Returns the achievement image URL
     */
    public String getAchievementImageUrl() {
        return achievementImageUrl;
    }

    /**
     * Returns the achievement title
     *
     * @return Returns the achievement title
     */
    public String getAchievementTitle() {
        return achievementTitle;
    }

    /**
     * Returns the current achievement's completeness
     *
     * @return Returns the current achievement's completeness
     */
    public float getPercentComplete() {
        return percentComplete;
    }

    /**
     * Returns the achievement's point in points
     *
     * @return Returns the achievement's point in points
     */
    public int getPoints() {
        return points;
    }

    /**
     * Sets the achievement description
     *
     * @param achievementDescription Achievement description
     */
    public void setAchievementDescription(final String achievementDescription) {
        this.achievementDescription = achievementDescription;
    }

    /**
     * Sets the achievement ID
     *
     * @param achievementId Achievement ID
     */
    public void setAchievementId(final int achievementId) {
        this.achievementId = achievementId;
    }

    /**
     * Sets the achievement imag URL
     *
     * @param achievementImageUrl Achievement image URL
     */
    public void setAchievementImageUrl(final String achievementImageUrl) {
        this.achievementImageUrl = achievementImageUrl;
    }

    /**
     * Sets the achievement title
     *
     * @param achievementTitle Achievement title
     */
    public void setAchievementTitle(final String achievementTitle) {
        this.achievementTitle = achievementTitle;
    }

    /**
     * Sets the achievement's completeness
     *
     * @param percentComplete Achievement's completeness
     */
    public void setPercentComplete(float percentComplete) {
        this.percentComplete = percentComplete;
    }

    /**
     * Sets the achievement's points in points
     *
     * @param points Achievement's points in points
     */
    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * @brief Helper function read data from a parcel.
     *
     * @param p Parcel to read the data from.
     */
    private void readFromParcel(Parcel p)
    {
        // The read order must match writeToParcel exactly: int, float, int, then three strings.
        // Reordering either side shifts every later field.
        achievementId = p.readInt();
        percentComplete = p.readFloat();
        points = p.readInt();
        achievementTitle = p.readString();
        achievementDescription = p.readString();
        achievementImageUrl = p.readString();
    }

    /**
     * @brief Implements the Parcelable interface
     *
     * @param dest The parcel into which the object should be marshaled
     * @param flags Extra flags about how the object should be written. May be 0 or `PARCELABLE_WRITE_RETURN_VALUE`.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // readFromParcel mirrors this order, so change both together.
        dest.writeInt(achievementId);
        dest.writeFloat(percentComplete);
        dest.writeInt(points);
        dest.writeString(achievementTitle);
        dest.writeString(achievementDescription);
        dest.writeString(achievementImageUrl);
    }

    /**
     * @brief Implements the Parcelable interface
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public BDArenaAchievementData createFromParcel(Parcel source) {
            // Parcelable requires this factory to rebuild instances from a parcel.
            return new BDArenaAchievementData(source);
        }

        @Override
        public BDArenaAchievementData[] newArray(int size) {
            return new BDArenaAchievementData[size];
        }
    };
}
