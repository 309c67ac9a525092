/*
 * Wraps a list of Entry links; the list starts empty, so getLinks returns null only after
 * setLinks(null).
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import java.util.ArrayList;

public class ListSharedLinkResponseModel {

    private ArrayList<Entry> links = new ArrayList<>();

    public ListSharedLinkResponseModel() {

    }

    public ArrayList<Entry> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Entry> links) {
        this.links = links;
    }
}
