package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform (consent SDK), which is not served here. It behaves as
 * for a user to whom GDPR applies: privacy options are REQUIRED, ads may not be requested, and the
 * consent form, when shown, is dismissed without granting anything. Callbacks are posted to the
 * main thread, as the real SDK delivers them.
 */
public interface ConsentInformation {
    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
