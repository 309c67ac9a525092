/*
 * Holds one titled group of cloud archive items and whether that group is expanded.
 */
package it.ixnenex.tdownloader.archive;

import java.util.ArrayList;
import java.util.List;

public class ArchiveSection {

    private String title;
    /**
     * Starts as an empty list, and getItems returns this same list, so callers can add to it in
     * place; setItems replaces it.
     */
    private List<CloudArchiveItem> items = new ArrayList<>();
    private boolean expanded;

    public List<CloudArchiveItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setItems(List<CloudArchiveItem> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
