/*
 * Credentials a cloud service needs for authorization, passed around as a TransferItem.
 */
package it.ixnenex.auth.service;

import it.ixnenex.core.TransferItem;

public interface CloudServiceCredentials extends TransferItem {

    String getRedirectUri();

    String getState2();

    String getClientId();

    String getScope();

}
