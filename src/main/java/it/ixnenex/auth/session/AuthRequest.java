/*
 * Mutable holder with plain accessors for the two redirect values; both stay null until set.
 */
package it.ixnenex.auth.session;

/**
 * The code and state that an OAuth redirect carries.
 */
public class AuthRequest {

    private String code;
    private String state;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
