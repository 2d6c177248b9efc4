// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): why a load failed.
package com.facebook.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The Facebook class also exposes these through getErrorCode and getErrorMessage.
     */
    @Override
    public String toString() {
        return code + ": " + message;
    }
}
