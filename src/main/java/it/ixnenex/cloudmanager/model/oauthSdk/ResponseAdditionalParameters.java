/*
 * Empty Gson target, so any additional_parameters JSON object is discarded.
 */
package it.ixnenex.cloudmanager.model.oauthSdk;

public class ResponseAdditionalParameters {
}
