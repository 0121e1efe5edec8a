package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform (consent SDK), which is not served here. It behaves as
 * for a user to whom GDPR applies: privacy options are REQUIRED, ads may not be requested, and the
 * consent form, when shown, is dismissed without granting anything. Callbacks are posted to the
 * main thread, as the real SDK delivers them.
 */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
