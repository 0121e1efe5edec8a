package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for the User Messaging Platform (consent SDK), which is not served here. It behaves as
 * for a user to whom GDPR applies: privacy options are REQUIRED, ads may not be requested, and the
 * consent form, when shown, is dismissed without granting anything. Callbacks are posted to the
 * main thread, as the real SDK delivers them.
 */
public class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            return this;
        }

        /**
         * Every builder setting is ignored, so debug geography and test devices have no effect
         * here, unlike in the SDK.
         */
        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
