/*
 * Constants for the consent banner's layout, logo, title, message and two buttons, plus the ad
 * banner container; banner_container is the same id as resources.ViewIds.bannerContainer.
 */
package app.res;

import com.rennenia.soundmeter.R;

/**
 * Consent banner views; they sit in the base activities' window (layout base_layout).
 */
public final class ViewIds {
    public static final int consent_layout = R.id.consent_layout;
    public static final int consent_logo = R.id.consent_logo;
    public static final int consent_title = R.id.consent_title;
    public static final int consent_message = R.id.consent_message;
    public static final int consent_primary_button = R.id.consent_primary_button;
    public static final int consent_secondary_button = R.id.consent_secondary_button;
    public static final int banner_container = R.id.banner_container;

    private ViewIds() {
    }
}
