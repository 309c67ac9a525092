/*
 * Holds only the link string read from a temporary-link answer.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class TempLinkObjectModel {

    private String link;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
