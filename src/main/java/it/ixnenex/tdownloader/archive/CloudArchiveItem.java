/*
 * Archive entry that wraps a cloud service object, with text getters that read crossed fields.
 * getTitle returns what setSubtitle stored, getSubtitle returns the date, and getSource returns
 * what setTitle stored; getKind returns the value from setPosition.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

public class CloudArchiveItem extends ArchiveEntry<CloudServiceObject> {

    private String date;
    private String title2;
    private String subtitle2;
    protected int position;

    @Override
    public String getTitle() {
        return subtitle2;
    }

    @Override
    public String getSubtitle() {
        return date;
    }

    @Override
    public String getSource() {
        return title2;
    }

    @Override
    public String getDescription() {
        // Returns the model's thumbnail URL rather than a text description; getThumbnailUrl
        // delegates here.
        return ((CloudServiceObject) model).getUrlThumbFile();
    }

    @Override
    public CloudServiceObject getModel() {
        return (CloudServiceObject) model;
    }

    public void setTitle(String title) {
        this.title2 = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle2 = subtitle;
    }

    public void setObject(CloudServiceObject object) {
        // Writes the inherited model field directly; getModel casts it back, so every read expects
        // a CloudServiceObject.
        this.model = object;
    }


    /**
     * The thumbnail is the cloud object's thumbnail URL (see getDescription).
     */
    public void setThumbnail(String url) {
        // Requires setObject to have been called first, because the URL is written into the model.
        getModel().setUrlThumbFile(url);
    }

    public String getThumbnailUrl() {
        return getDescription();
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Reports the position stored by setPosition.
     */
    @Override
    public int getKind() {
        return this.position;
    }


}
