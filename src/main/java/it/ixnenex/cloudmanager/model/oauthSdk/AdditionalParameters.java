/*
 * Empty Gson target, so any additionalParameters JSON object is discarded.
 */
package it.ixnenex.cloudmanager.model.oauthSdk;

public class AdditionalParameters {
}
