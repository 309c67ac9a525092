/*
 * Row model for cloud search results: a cloud archive item plus the service and session that
 * produced it, an error text for failed searches and a result count for header rows.
 */
package it.ixnenex.tdownloader.advancedsearch;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.tdownloader.archive.CloudArchiveItem;

public class SearchResultItem extends CloudArchiveItem {

    private CloudService serviceAccount;
    private CloudServiceSession accountInfo;
    private String errorMessage;
    /**
     * On header rows, the number of matching objects counted for the account, excluding type 2;
     * zero for failed or empty searches.
     */
    private int resultType;


    public CloudService getServiceAccount() {
        return serviceAccount;
    }

    public CloudServiceSession getAccountInfo() {
        return accountInfo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResultType() {
        return resultType;
    }

    public void setServiceAccount(CloudService serviceAccount) {
        this.serviceAccount = serviceAccount;
    }

    public void setAccountInfo(CloudServiceSession accountInfo) {
        this.accountInfo = accountInfo;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

}
