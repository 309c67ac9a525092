/*
 * Wraps one Entry; the field is public and also reachable through its getter and setter.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class MetadataSearchObject {

    public Entry metadata;

    public MetadataSearchObject() {


    }

    public Entry getMetadata() {
        return metadata;
    }

    public void setMetadata(Entry metadata) {
        this.metadata = metadata;
    }
}
