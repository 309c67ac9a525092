/*
 * Realm object holding a single integer state, with public accessors that forward to a
 * realmGet$/realmSet$ pair like the other Realm models here. TDownloaderDownloadItem keeps a
 * RealmList of these in listSegmentStatus. The state values are plain ints with no constants
 * defined in this class.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.p1;

public class RequestDownloadStatusStorage extends RealmObject implements p1
{
    // PROPERTIES ****************************************************************************************************
    private int stateRequest;

    // METHODS *******************************************************************************************************
    public RequestDownloadStatusStorage() {
        super();
        // Sets 0 through the accessor; 0 is already the int default, so this makes the starting
        // value explicit without changing it.
        realmSet$stateRequest(0);
    }

    // SETTER & GETTER ***********************************************************************************************

    public int getStateRequest() {
        return realmGet$stateRequest();
    }

    // REALM SETTER & GETTER ******************************************************************************************

    @Override
    public int realmGet$stateRequest() {
        return stateRequest;
    }

    @Override
    public void realmSet$stateRequest(int stateRequest) {
        this.stateRequest = stateRequest;
    }

    // METHODS *******************************************************************************************************
    public void setStateRequest(int stateRequest) {
        // Any int is accepted; nothing here limits the range of states.
        realmSet$stateRequest(stateRequest);
    }
}
