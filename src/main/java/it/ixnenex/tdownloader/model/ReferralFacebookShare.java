/*
 * Carries share text and a banner location read through Gson, where title, description and
 * urlbanner are each a JSON object keyed by upper-case language code. Each getter looks up the
 * requested language and falls back to the EN entry when the language is null or has no key. So
 * each of the three objects is expected to contain EN.
 */
package it.ixnenex.tdownloader.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReferralFacebookShare
{
    // PROPERTIES ****************************************************************************************************
    @SerializedName("title")
    @Expose
    private JsonObject title;

    @SerializedName("description")
    @Expose
    private JsonObject description;

    @SerializedName("urlbanner")
    @Expose
    private JsonObject urlbanner;

    // SETTER & GETTER ***********************************************************************************************

    public String getDescription(String language) {
        // A null language skips the lookup, so getDescription(null) returns the EN string straight
        // away.
        if (language == null) {
            return description.get("EN").getAsString();
        } else {
            // Upper-casing the argument lets a caller pass "it" and match a stored key "IT".
            JsonElement descriptionElement = description.get(language.toUpperCase());
            if (descriptionElement != null) {
                return descriptionElement.getAsString();
            } else {
                // If EN is missing too, get returns null and the getAsString call throws
                // NullPointerException.
                return description.get("EN").getAsString();
            }
        }


    }

    /**
     * The same lookup and EN fallback as getDescription, applied to the title object.
     */
    public String getTitle(String language) {
        if (language == null) {
            return title.get("EN").getAsString();
        } else {
            JsonElement titleElement = title.get(language.toUpperCase());
            if (titleElement != null) {
                return titleElement.getAsString();
            } else {
                return title.get("EN").getAsString();
            }
        }
    }

    /**
     * The same lookup and EN fallback, applied to urlbanner.
     */
    public String getUrlStringBanner(String language) {
        if (language == null) {
            return urlbanner.get("EN").getAsString();
        } else {
            JsonElement urlbannerElement = urlbanner.get(language.toUpperCase());
            if (urlbannerElement != null) {
                return urlbannerElement.getAsString();
            } else {
                return urlbanner.get("EN").getAsString();
            }
        }
    }

}
