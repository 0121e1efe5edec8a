/*
 * Holds the consent link's background, alternate background and text color resource ids as
 * constants; the class cannot be instantiated.
 */
package app.res;

import com.rennenia.soundmeter.R;

public final class ColorIds {
    public static final int consent_link_background = R.color.consent_link_background;
    public static final int consent_link_background_alt = R.color.consent_link_background_alt;
    public static final int consent_link_text = R.color.consent_link_text;

    private ColorIds() {
    }
}
