/*
 * Serializable base class holding a public refresh token and a data-error flag with its getter and
 * setter.
 */
package it.ixnenex.cloudmanagercore.model;

import java.io.Serializable;

public class BaseResponseModel implements Serializable {

    public String refreshToken;

    protected boolean hasDataError;

    public boolean isHasDataError() {
        return hasDataError;
    }

    public void setHasDataError(boolean hasDataError) {
        this.hasDataError = hasDataError;
    }
}
