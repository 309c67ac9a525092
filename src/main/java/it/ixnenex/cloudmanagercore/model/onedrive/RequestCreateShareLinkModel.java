/*
 * Holds the type and scope strings of a link request; both stay null until set, and nothing here
 * checks their values.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

public class RequestCreateShareLinkModel {

    private String type;
    private String scope;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
