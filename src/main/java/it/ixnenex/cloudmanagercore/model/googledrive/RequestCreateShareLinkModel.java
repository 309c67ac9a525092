/*
 * Holds the role and type strings of a sharing request; both stay null until set, and nothing here
 * checks their values.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

public class RequestCreateShareLinkModel {

    private String role;
    private String type;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
