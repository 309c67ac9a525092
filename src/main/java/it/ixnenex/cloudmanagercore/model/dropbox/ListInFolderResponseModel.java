/*
 * Holds one page of a folder listing: the entries, the cursor for the next call, and the has_more
 * flag, which Gson reads into hasMore.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class ListInFolderResponseModel {

    /**
     * Starts as an empty list, so an answer without an entries key gives an empty list rather than
     * null.
     */
    private List<Entry> entries = new ArrayList<>();
    private String cursor;
    @SerializedName("has_more")
    private boolean hasMore;

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
