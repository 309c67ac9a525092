/*
 * Holds the outcome of one account's shared-link search: the session searched, the client that ran
 * it, the listed model and a success flag. CloudAdvancedSearchPresenter fills all four fields for
 * each account, sets success to false when the model carries a data error, and passes the object
 * to the view.
 */
package it.ixnenex.tdownloader.advancedsearch;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.auth.session.CloudServiceSession;

import java.io.Serializable;

public class SearchResult implements Serializable {

    private CloudServiceSession account;
    private CloudService  service;
    private CloudServiceListInFolderModel listModel;
    private boolean success;

    public CloudServiceSession getAccount() {
        return account;
    }

    public CloudService getService() {
        return service;
    }

    public CloudServiceListInFolderModel getListModel() {
        return listModel;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setAccount(CloudServiceSession account) {
        this.account = account;
    }

    public void setService(CloudService service) {
        this.service = service;
    }

    public void setListModel(CloudServiceListInFolderModel listModel) {
        this.listModel = listModel;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
