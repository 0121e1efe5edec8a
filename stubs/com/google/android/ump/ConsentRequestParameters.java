package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform (consent SDK), which is not served here. It behaves as
 * for a user to whom GDPR applies: privacy options are REQUIRED, ads may not be requested, and the
 * consent form, when shown, is dismissed without granting anything. Callbacks are posted to the
 * main thread, as the real SDK delivers them.
 */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        /**
         * The settings given to the builder are dropped, and the built parameters carry none of
         * them.
         */
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
