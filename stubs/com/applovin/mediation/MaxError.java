// Stand-in for the AppLovin MAX error: what the stand-in ads report ("no fill").
package com.applovin.mediation;

public class MaxError {

    public static final int NO_FILL = 204;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
