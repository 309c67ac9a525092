/*
 * Response object holding a list of CloudServiceObject entries, a continuation string and a
 * has-more flag, all read and written through plain accessors; it adds these to what
 * BaseResponseModel carries and is Serializable.
 */
package it.ixnenex.cloudmanagercore.model.cloudservice;

import it.ixnenex.cloudmanagercore.model.BaseResponseModel;

import java.io.Serializable;
import java.util.ArrayList;

public class CloudServiceListInFolderModel extends BaseResponseModel implements Serializable{

    /**
     * Starts as an empty list, so a freshly built instance returns a usable list rather than null.
     */
    private ArrayList<CloudServiceObject> cloudObjects = new ArrayList<>();
    private String dataForContinue;
    private boolean hasMore;

    public CloudServiceListInFolderModel() {

    }

    public ArrayList<CloudServiceObject> getCloudObjects() {
        return cloudObjects;
    }

    public String getDataForContinue() {
        return dataForContinue;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setCloudObjects(ArrayList<CloudServiceObject> cloudObjects) {
        this.cloudObjects = cloudObjects;
    }

    public void setDataForContinue(String dataForContinue) {
        this.dataForContinue = dataForContinue;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
