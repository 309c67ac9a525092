/*
 * A TransferItem that exposes only the client id of a cloud service.
 */
package it.ixnenex.auth.service;

import it.ixnenex.core.TransferItem;

public interface CloudServiceKey extends TransferItem {

    String getClientId();
}
