/*
 * Constants for the consent screen's strings: a title, an intro and a details message, and
 * continue and consent buttons. For a refusal there are a title, three messages and a premium
 * button. The class only holds ids and cannot be instantiated.
 */
package app.res;

import com.rennenia.soundmeter.R;

public final class StringIds {
    public static final int consent_title = R.string.consent_title;
    public static final int consent_message_intro = R.string.consent_message_intro;
    public static final int consent_message_details = R.string.consent_message_details;
    public static final int consent_button_continue = R.string.consent_button_continue;
    public static final int consent_button_consent = R.string.consent_button_consent;
    public static final int consent_refused_title = R.string.consent_refused_title;
    public static final int consent_refused_message_1 = R.string.consent_refused_message_1;
    public static final int consent_refused_message_2 = R.string.consent_refused_message_2;
    public static final int consent_refused_message_3 = R.string.consent_refused_message_3;
    public static final int consent_button_premium = R.string.consent_button_premium;

    private StringIds() {
    }
}
