package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform (consent SDK), which is not served here. It behaves as
 * for a user to whom GDPR applies: privacy options are REQUIRED, ads may not be requested, and the
 * consent form, when shown, is dismissed without granting anything. Callbacks are posted to the
 * main thread, as the real SDK delivers them.
 */
public final class UserMessagingPlatform {
    private static final ConsentInformation INFORMATION = new ConsentInformation() {
        @Override
        public boolean canRequestAds() {
            return false;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return PrivacyOptionsRequirementStatus.REQUIRED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // The params are ignored and onFailure is never called, so the failure path is never
            // reached.
            post(onSuccess::onConsentInfoUpdateSuccess);
        }
    };

    /**
     * The activity is unused and no form appears; the listener gets a null error, as after a
     * normal dismissal.
     */
    private static final ConsentForm FORM = (activity, listener) -> post(() -> listener.onConsentFormDismissed(null));

    private UserMessagingPlatform() {
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        post(() -> onSuccess.onConsentFormLoadSuccess(FORM));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
