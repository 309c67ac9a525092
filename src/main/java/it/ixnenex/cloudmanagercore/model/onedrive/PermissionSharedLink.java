/*
 * Holds a created link inside a nested Link with webUrl and type; getLink() is null when the
 * answer has no link object, so check it before calling getWebUrl().
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

/**
 * Answer of action.createLink.
 */
public class PermissionSharedLink {

    private Link link;

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public static class Link {

        private String webUrl;
        private String type;

        public String getWebUrl() {
            return webUrl;
        }

        public void setWebUrl(String webUrl) {
            this.webUrl = webUrl;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
