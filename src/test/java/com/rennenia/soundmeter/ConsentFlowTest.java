/*
 * Walks MainActivity through its consent banner: the first message, the refused follow-up, the
 * consent form, the premium route, and the moment measuring begins. Consent finishes either
 * through the form or by owning premium. Only after that does the activity create its meter, about
 * a second later. The "GDPR_checked_first_time" preference links launches: once it is set, later
 * starts open at the follow-up instead of the first message. Banner texts are compared with string
 * resources, and time moves only through pass().
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.click;
import static com.rennenia.soundmeter.TestApp.field;
import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.rennenia.soundmeter.activity.MainActivity;
import com.rennenia.soundmeter.activity.PremiumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ads.consent.BannerConsentController;
import common.AppPrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void firstMessageThroughTheFormToMeasuring() {
        MainActivity activity = TestApp.launch(true).get();
        // The banner is posted after launch, so it is visible only once some app time has passed.
        pass(300);
        assertEquals(View.VISIBLE, visibility(activity, R.id.consent_layout));
        assertEquals(activity.getString(R.string.consent_title), text(activity, R.id.consent_title));
        assertTrue(text(activity, R.id.consent_message).contains("consent settings"));
        assertFalse(text(activity, R.id.consent_message).contains("^"));
        assertEquals(activity.getString(R.string.consent_button_continue), text(activity, R.id.consent_primary_button));
        assertEquals(activity.getString(R.string.consent_button_consent), text(activity, R.id.consent_secondary_button));

        // Continue on the first message does not finish consent. It swaps in the refused
        // follow-up, whose secondary button then leads to premium.
        click(activity, R.id.consent_primary_button);
        pass(600);
        assertEquals(activity.getString(R.string.consent_refused_title), text(activity, R.id.consent_title));
        assertEquals(activity.getString(R.string.consent_button_premium), text(activity, R.id.consent_secondary_button));

        // On the follow-up, the primary button requests the consent form. The loader covers the
        // wait and disappears along with the banner once the form returns.
        click(activity, R.id.consent_primary_button);
        assertEquals("loader while consent is requested", View.VISIBLE, visibility(activity, R.id.main_progress));
        pass(300);
        assertEquals(View.GONE, visibility(activity, R.id.main_progress));
        assertEquals(View.GONE, visibility(activity, R.id.consent_layout));
        assertTrue(TestApp.<BannerConsentController>field(activity, "adsManager").isConsentFinished());
        // Consent is finished but there is no meter yet: measuring is delayed, and the 1200 ms
        // pass below closes that gap.
        assertNull("measuring starts a second later", field(activity, "meter"));
        pass(1200);
        assertNotNull(field(activity, "meter"));
        assertTrue((Boolean) field(activity, "measuring"));
        // This preference, set here, is what makes laterStartSkipsTheFirstMessage open at the
        // follow-up.
        assertTrue(AppPrefsUtil.getPreferences(activity).getBoolean("GDPR_checked_first_time", false));
    }

    @Test
    public void formClosedWhileRefusedBringsTheFollowUpBack() {
        MainActivity activity = TestApp.launch(true).get();
        pass(300);
        // The secondary button on the first message opens the form at once. Closing the form while
        // consent stays refused brings the follow-up back.
        click(activity, R.id.consent_secondary_button);
        pass(200);
        assertEquals(View.VISIBLE, visibility(activity, R.id.consent_layout));
        assertEquals(activity.getString(R.string.consent_refused_title), text(activity, R.id.consent_title));
        // Either consent is unfinished or no meter exists. Both holding at once would mean
        // measuring began while the banner is still up.
        assertFalse(TestApp.<BannerConsentController>field(activity, "adsManager").isConsentFinished() && field(activity, "meter") != null);

        // The link in the follow-up hides the banner and reopens the form.
        Spanned message = (Spanned) ((TextView) activity.findViewById(R.id.consent_message)).getText();
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        // Exactly one link is expected in the follow-up text; a second span would make links[0]
        // ambiguous.
        assertEquals(1, links.length);
        links[0].onClick(activity.findViewById(R.id.consent_message));
        assertEquals(View.GONE, visibility(activity, R.id.consent_layout));
        pass(1500);
        assertNotNull("consent counts as finished once the form closes", field(activity, "meter"));
    }

    @Test
    public void premiumButtonOpensPremiumAndTheBannerReturns() {
        ActivityController<MainActivity> controller = TestApp.launch(true);
        MainActivity activity = controller.get();
        pass(300);
        click(activity, R.id.consent_primary_button);
        pass(600);
        // On the follow-up, the secondary button is the premium one: the banner hides and
        // PremiumActivity starts with "from_consent" set.
        click(activity, R.id.consent_secondary_button);
        pass(300);
        assertEquals(View.GONE, visibility(activity, R.id.consent_layout));
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("from_consent", false));

        // Pause and stop, deliver the result, then restart and resume, in the order Android uses
        // when a started screen returns. Premium is not owned, so the banner must come back.
        controller.pause().stop();
        shadowOf(activity).receiveResult(premium, Activity.RESULT_OK, null);
        controller.restart().resume();
        pass(300);
        assertEquals(View.VISIBLE, visibility(activity, R.id.consent_layout));
    }

    @Test
    public void laterStartSkipsTheFirstMessage() {
        // Written before launch, because the activity reads it while starting.
        AppPrefsUtil.getPreferences(TestApp.app()).edit().putBoolean("GDPR_checked_first_time", true).commit();
        MainActivity activity = TestApp.launch(true).get();
        pass(300);
        assertEquals(activity.getString(R.string.consent_refused_title), text(activity, R.id.consent_title));
    }

    @Test
    public void premiumUserSeesNoBannerAndMeasuresAtOnce() {
        // Ownership is set before launch so billing can record premium during startup, which also
        // skips the banner.
        TestApp.ownPremium();
        MainActivity activity = TestApp.launch(true).get();
        assertTrue("billing records premium", AppPrefsUtil.isPremium(activity));
        pass(1200);
        assertEquals(View.GONE, visibility(activity, R.id.consent_layout));
        assertTrue((Boolean) field(activity, "measuring"));
        // Next start: premium is stored, so measuring starts in onCreate.
        activity.finish();
        // No pass() follows this launch, so the meter has to exist straight after it.
        assertNotNull(field(TestApp.launch(true).get(), "meter"));
    }
}
