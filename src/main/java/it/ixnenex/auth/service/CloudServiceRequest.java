/*
 * A TransferItem carrying a service object, service name, user name and access token.
 */
package it.ixnenex.auth.service;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

import it.ixnenex.core.TransferItem;

public interface CloudServiceRequest extends TransferItem {

    CloudServiceObject getServiceObject();
    String getServiceName();
    String getUserName();
    String getAccessToken();
}
