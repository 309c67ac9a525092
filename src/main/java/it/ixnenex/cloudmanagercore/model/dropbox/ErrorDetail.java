/*
 * Holds an error detail from a JSON answer: Gson reads tag from the ".tag" key, which is not a
 * legal Java name, and correct_offset stays 0 when absent.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import com.google.gson.annotations.SerializedName;

public class ErrorDetail {

    @SerializedName(".tag")
    private String tag;
    private long correct_offset;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getCorrect_offset() {
        return correct_offset;
    }

    public void setCorrect_offset(long correct_offset) {
        this.correct_offset = correct_offset;
    }
}
