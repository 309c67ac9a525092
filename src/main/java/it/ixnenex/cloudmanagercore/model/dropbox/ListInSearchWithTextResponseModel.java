/*
 * Gson maps the search answer's keys onto getEntries, getCursor and isHasMore, the same accessor
 * names ListInFolderResponseModel has, so both can be read the same way.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of files/search: matches, more and start.
 */
public class ListInSearchWithTextResponseModel {

    @SerializedName("matches")
    private List<MetadataSearchObject> entries = new ArrayList<>();
    /**
     * start is kept as a String here, while RequestSearchWithTextModel takes start as a long, so
     * passing it back needs Long.parseLong.
     */
    @SerializedName("start")
    private String cursor;
    @SerializedName("more")
    private boolean hasMore;

    public List<MetadataSearchObject> getEntries() {
        return entries;
    }

    public void setEntries(List<MetadataSearchObject> entries) {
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
