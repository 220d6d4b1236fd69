/*
 * Wraps one error message, set in the constructor and returned unchanged by getErrorMessage.
 */
package com.calveno.app.model;

public class VerificationErrors {

    private String mErrorMessage;

    public VerificationErrors(String message) {
        this.mErrorMessage = message;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

}
