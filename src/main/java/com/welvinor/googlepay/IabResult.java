/*
 * An immutable pair of response code and message, built by IabHelper and handed to every billing
 * listener.
 */
package com.welvinor.googlepay;

/**
 * Outcome of a billing call: the billing service's response code (0 = OK, negative = IabHelper's
 * own errors) and a message that is shown to the user.
 */
public class IabResult {
    final int mResponse;
    final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Only code 0 counts as success, so a user cancel (1) is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example: Purchase canceled (response: 1).
        return mMessage + " (response: " + mResponse + ")";
    }
}
