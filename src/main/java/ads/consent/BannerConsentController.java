/*
 * Runs the ad-consent flow and the in-app promo banners for one activity. requestConsentUpdate
 * asks the User Messaging Platform for fresh consent status, and showConsentDialogs then either
 * reports consent done to the ConsentListener or shows the consent_layout panel when the stored
 * TCF strings show that needed consent was refused. The panel has a two-state button flow (state 0
 * first refusal text, state 1 follow-up text) that reopens the UMP form through loadConsentInfo.
 * Banners come from the list built by loadBanners, and a static Timer drives RotatingBannerTask,
 * which reads banners, bannerView and analytics directly.
 */
package ads.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.base.BaseActivity2;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.StringIds;
import app.res.ViewIds;
import common.Analytics;
import common.AppPrefsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

public class BannerConsentController implements View.OnClickListener {
    public final RelativeLayout bannerLayout;
    ArrayList<BannerItem> banners;
    ImageView bannerView;
    Analytics analytics;
    public boolean formLoaded = false;
    public boolean consentFinished = false;
    public ConsentInformation consentInfo;
    private final String tag = BannerConsentController.class.getName();
    /**
     * Period of the rotating banner timer: each image stays for 30000 ms, i.e. 30 seconds, before
     * RotatingBannerTask shows the next one.
     */
    private final int rotationIntervalMs = 30000;
    private final ImageView logoView;
    private final TextView titleView;
    private final TextView messageView;
    private final Button acceptButton;
    private final Button declineButton;
    /**
     * Static, so the rotation position and the running timer are shared by every controller
     * instance and survive a new activity; startBanner starts no second timer while rotationTimer
     * is non-null.
     */
    public static int bannerIndex = 0;
    static Timer rotationTimer;
    /**
     * keepBannerVisible is the toShop value saved by showConsentMessage and passed to
     * onPrivacyChanged on dismissal; loadingConsent stays true from a form load until its result
     * arrives; the show flags are only read in loadBanners.
     */
    private boolean keepBannerVisible = false, loadingConsent = false, showSkiBanner = true, showBikeBanner = true, showPremiumBanner = true;
    private boolean showMoreAppsBanner = true;
    /**
     * Which text the consent panel holds: 0 after showRefusalMessage, 1 after showConsentMessage;
     * onClick branches on it.
     */
    private short state = 0;
    private ConsentListener listener;
    /**
     * Set when the user asked to reopen the form from the first refusal text; after the form
     * closes, a still-refused consent brings the panel back instead of reporting completion.
     */
    private boolean showFormOnReady = false;
    private Activity activity;
    private Context context;
    private ConsentDebugSettings consentFormConfig;

    /**
     * Every view is looked up by id in the activity, so its layout must contain consent_layout and
     * the consent_* views, or the listener and setter calls here fail. Most public methods use
     * consentInfo and listener without null checks, so both should be non-null.
     */
    public BannerConsentController(BaseActivity2 act, Analytics analytics, ConsentListener listener, ConsentInformation ci, ConsentDebugSettings consentFormConfig) {
        activity = act;
        context = act;
        bannerLayout = act.findViewById(ViewIds.consent_layout);
        this.analytics = analytics;
        this.listener = listener;
        this.consentFormConfig = consentFormConfig;
        bannerLayout.bringToFront();
        logoView = act.findViewById(ViewIds.consent_logo);
        titleView = act.findViewById(ViewIds.consent_title);
        messageView = act.findViewById(ViewIds.consent_message);
        acceptButton = act.findViewById(ViewIds.consent_primary_button);
        declineButton = act.findViewById(ViewIds.consent_secondary_button);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        logoView.setImageResource(act.getSideMenuIcon());
        loadBanners();
        consentInfo = ci;
    }

    /**
     * Animates the panel's bounds over 600 ms as it collapses to GONE; beginDelayedTransition must
     * run before the visibility change so the transition can capture the start state.
     */
    private void hideBannerLayout() {
        Transition changeBounds = new ChangeBounds();
        changeBounds.setDuration(600);
        changeBounds.addTarget(ViewIds.consent_layout);
        TransitionManager.beginDelayedTransition((ViewGroup) bannerLayout.getParent(), changeBounds);
        bannerLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the panel and, when the stored TCF strings no longer count as refused, reports
     * completion with onConsentUpdated(false) on the UI thread; with refused consent it only
     * hides.
     */
    public void refreshBanners() {
        hideBannerLayout();
        if (activity == null) {
            return;
        }
        if (!hasRefusedAdsConsent()) {
            activity.runOnUiThread(() -> finishConsent());
        }
    }

    /**
     * Rebuilds the banner list in a fixed order: bike, ski (seasonal), more-apps, premium.
     * RotatingBannerTask indexes this list with bannerIndex modulo its size, so its length sets
     * the rotation cycle.
     */
    private void loadBanners() {
        banners = new ArrayList<>();
        ClickAction bikeTrackAction = makeStoreAction("https://play.google.com/store/apps/details?id=com.sampleapps.biketracker", "BIKE");
        if (showBikeBanner) banners.add(new BannerItem(DrawableIds.banner_bike, bikeTrackAction, "BIKE"));
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, but the named constants keep this correct: the ski banner
        // is added only from December through March, e.g. in July the list has three items, in
        // January four.
        if (month == Calendar.DECEMBER || month == Calendar.JANUARY || month == Calendar.FEBRUARY || month == Calendar.MARCH) {
            ClickAction skiTrackAction = makeStoreAction("https://play.google.com/store/apps/details?id=com.sampleapps.skitracker", "SKI");
            if (showSkiBanner) banners.add(new BannerItem(DrawableIds.banner_ski, skiTrackAction, "SKI"));
        }
        ClickAction moreAppsAction = makeStoreAction("https://play.google.com/store/apps/developer?id=Sample+Apps", "SAMPLE_APPS");
        if (showMoreAppsBanner) banners.add(new BannerItem(DrawableIds.banner_more_apps, moreAppsAction, "SAMPLE_APPS"));
        if (showPremiumBanner) {
            ClickAction premiumAction = () -> onPremiumClicked();
            banners.add(new BannerItem(DrawableIds.banner_premium, premiumAction, "PREMIUM"));
        }
    }

    private ClickAction makeStoreAction(String storeUrl, String trackLabel) {
        return () -> openStoreLink(storeUrl, trackLabel);
    }

    public boolean canRequestAds() {
        return consentInfo.canRequestAds();
    }

    /**
     * Reads one zero-based character of a TCF bit string; e.g. "10" gives true for index 0 and
     * false for index 1, and an index at or past the end, including any index on an empty string,
     * counts as not granted.
     */
    private boolean hasConsentBit(String consentBits, int index) {
        return consentBits.length() >= 1 && index < consentBits.length() && consentBits.charAt(index) == '1';
    }

    /**
     * Marks the flow finished and loaded, so a later requestConsentUpdate returns at its
     * formLoaded check, and tells the listener to set up ads at once.
     */
    public void grantAdsWithoutConsent() {
        consentFinished = true;
        formLoaded = true;
        listener.onConsentUpdated(true);
        bannerLayout.setVisibility(View.GONE);
    }

    private void onPremiumClicked() {
        if (listener != null) listener.onBannerClosed();
        if (analytics != null) analytics.sendEvent("SampleAds", "BannerClick", "PREMIUM", 1L);
    }

    /**
     * Reports true for the whole time a consent form load or display is in progress, even while
     * the panel itself is hidden.
     */
    public boolean isBannerVisible() {
        if (loadingConsent) return true;
        return bannerLayout != null && bannerLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isConsentFinished() {
        return consentFinished;
    }

    private void openStoreLink(String url, String trackLabel) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setPackage("com.android.vending");
        activity.startActivity(intent);
        if (analytics != null) analytics.sendEvent("SampleAds", "BannerClick", trackLabel, 1L);
    }

    /**
     * Reads the TCF flag with a default of -1, so an unset key gives false here, while
     * hasRefusedAdsConsent treats the same unset key as applying.
     */
    public boolean isGdprApplicable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("IABTCF_gdprApplies", -1) == 1;
    }

    /**
     * Completion with false, the same value the form-dismissal path reports.
     */
    private void finishConsent() {
        if (listener != null) listener.onConsentUpdated(false);
        consentFinished = true;
    }

    /**
     * Clearing both flags makes the next requestConsentUpdate query the platform again instead of
     * returning early.
     */
    private void resetConsentFlags() {
        formLoaded = false;
        consentFinished = false;
        if (listener != null) listener.onPrivacyChanged(keepBannerVisible);
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Only tracks and notifies; the tracked label is SKI_TRACKER_PREMIUM for BANNER_SKI and
     * BIKE_TRACKER_PREMIUM for any other type.
     */
    private void onBannerClicked(BannerType bt, View v) {
        if (listener != null) listener.onBannerClosed();
        if (analytics != null) analytics.sendEvent("SampleAds", "BannerClick", bt == BannerType.BANNER_SKI ? "SKI_TRACKER_PREMIUM" : "BIKE_TRACKER_PREMIUM", 1L);
    }

    /**
     * Stops the shared rotation timer; clearing formLoaded also means the next
     * requestConsentUpdate goes back to the platform.
     */
    public void cancelRotation() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer.purge();
            rotationTimer = null;
        }
        formLoaded = false;
    }

    /**
     * Replaces any current bannerView with a fresh full-size image whose picture and tap tracking
     * depend on type: the ski image for BANNER_SKI, the bike image otherwise.
     */
    private void addBannerImage(RelativeLayout layout, Activity act, BannerType type) {
        if (bannerView != null) {
            try {
                layout.removeView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bannerView = null;
        }
        bannerView = new ImageView(act);
        bannerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        layout.addView(bannerView);
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setImageResource(type == BannerType.BANNER_SKI ? DrawableIds.banner_ski_premium : DrawableIds.banner_bike_premium);
        bannerView.setOnClickListener(view -> onBannerClicked(type, view));
    }

    /**
     * Uses the default 1 for IABTCF_gdprApplies, so with no stored TCF data at all every string is
     * empty, every bit check fails and consent counts as refused. Only an explicit value other
     * than 1 returns false.
     */
    public boolean hasRefusedAdsConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Any one missing bit makes the result true, e.g. a purposes string starting with "0" is
        // refused whatever the other strings hold.
        if (prefs.getInt("IABTCF_gdprApplies", 1) == 1) {
            String purposes = prefs.getString("IABTCF_PurposeConsents", "");
            String legitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
            String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
            String vendorInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
            // Refused if any of the TCF purpose or vendor bits the ads need is missing
            return !hasConsentBit(purposes, 0) ||
                    !hasConsentBit(legitimateInterests, 1) ||
                    !hasConsentBit(legitimateInterests, 6) ||
                    !hasConsentBit(legitimateInterests, 8) ||
                    !hasConsentBit(legitimateInterests, 9) ||
                    !hasConsentBit(vendorConsents, 754) ||
                    !hasConsentBit(vendorInterests, 754);
        }
        return false;
    }

    /**
     * Used after a form closes with consent still refused: the texts switch to the follow-up state
     * with fades, the panel expands over 600 ms, and onLoadingDone runs last, so listener must be
     * non-null.
     */
    private void showBannerLayout() {
        showConsentMessage(false, false);
        Transition changeBounds = new ChangeBounds();
        changeBounds.setDuration(600);
        changeBounds.addTarget(ViewIds.consent_layout);
        TransitionManager.beginDelayedTransition((ViewGroup) bannerLayout.getParent(), changeBounds);
        bannerLayout.setVisibility(View.VISIBLE);
        listener.onLoadingDone();
    }

    /**
     * Fills the panel with the first-time refusal text, state 0: primary button continue,
     * secondary button consent.
     */
    private void showRefusalMessage() {
        state = 0;
        titleView.setText(context.getString(StringIds.consent_title));
        String fullText = context.getString(StringIds.consent_message_intro) + "\n\n" +
                context.getString(StringIds.consent_message_details);
        // The text between the two '^' markers becomes a clickable link
        int startIndex = fullText.indexOf("^");
        // Searching from startIndex + 1 finds the closing marker; with no '^' both results are -1,
        // and with a single '^' endIndex is -1, so the text is shown unstyled, marker included.
        int endIndex = fullText.indexOf("^", startIndex + 1);
        if (endIndex > 0) {
            // Every '^' is removed, so the closing marker's position moves left by one after the
            // first marker goes.
            fullText = fullText.replace("^", "");
            SpannableString spannableString = new SpannableString(fullText);
            // Tapping the link hides the panel, opens the consent form and asks for the panel to
            // come back if consent is still refused after it closes.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    refreshBanners();
                    loadConsentInfo();
                    showFormOnReady = true;
                }
            };
            // Worked range: "ab^cd^ef" gives startIndex 2 and endIndex 5; after removal "abcdef"
            // the link covers 2 to 4, which is "cd".
            spannableString.setSpan(clickableSpan, startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, ColorIds.consent_link_background)),
                    startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.consent_link_text)),
                    startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString);
        } else {
            messageView.setText(fullText);
        }
        acceptButton.setText(context.getString(StringIds.consent_button_continue));
        declineButton.setText(context.getString(StringIds.consent_button_consent));
        acceptButton.setBackground(ContextCompat.getDrawable(context, DrawableIds.bg_button_primary));
        declineButton.setBackground(ContextCompat.getDrawable(context, DrawableIds.bg_button_secondary));
    }

    /**
     * Result of the form started by loadConsentInfo. The listener gets onAdsRequested when ads are
     * allowed, then either the panel returns, when a reopen was requested and consent is still
     * refused, or completion is reported with false. Both paths set consentFinished and end
     * loading.
     */
    private void onConsentFormDismissed(FormError err) {
        if (listener != null) listener.onLoadingDone();
        if (err != null) {
            // An error here marks the form as loaded, so the next requestConsentUpdate takes its
            // early-return path.
            formLoaded = true;
            Log.d(tag, "onConsentFormLoadSuccess: " + err.getMessage());
        }
        if (listener != null && consentInfo.canRequestAds()) listener.onAdsRequested();
        if (listener != null) {
            listener.onLoadingDone();
            if (showFormOnReady && hasRefusedAdsConsent()) {
                activity.runOnUiThread(() -> showBannerLayout());
                showFormOnReady = false;
            } else {
                showFormOnReady = false;
                listener.onConsentUpdated(false);
            }
        }
        consentFinished = true;
        loadingConsent = false;
    }

    private void showConsentForm(ConsentForm form) {
        form.show(activity, formError -> onConsentFormDismissed(formError));
    }

    /**
     * A load failure ends the flow with onConsentUpdated(true) and drops any pending reopen
     * request.
     */
    private void onConsentFormFailed(FormError err) {
        Log.d(tag, "onConsentFormLoadFail: " + err.getMessage());
        if (listener != null) {
            listener.onLoadingDone();
            listener.onConsentUpdated(true);
        }
        showFormOnReady = false;
        consentFinished = true;
        loadingConsent = false;
    }

    /**
     * Follow-up message (state 1). When immediate is true the texts are set directly; when false,
     * each one fades out before it is swapped. toShop is kept for onPrivacyChanged when the banner
     * is later dismissed.
     */
    private void showConsentMessage(boolean immediate, boolean toShop) {
        state = 1;
        // Saved for dismissBanner, which passes it to onPrivacyChanged; the current callers all
        // pass false.
        keepBannerVisible = toShop;
        if (immediate) titleView.setText(context.getString(StringIds.consent_refused_title));
        else animateTextChange(titleView, SpannableString.valueOf(context.getString(StringIds.consent_refused_title)));
        String fullText = context.getString(StringIds.consent_refused_message_1) + "\n\n" +
                context.getString(StringIds.consent_refused_message_2) + "\n\n" +
                context.getString(StringIds.consent_refused_message_3);
        // The text between the two '^' markers becomes a clickable link
        int startIndex = fullText.indexOf("^");
        int endIndex = fullText.indexOf("^", startIndex + 1);
        if (endIndex > 0) {
            fullText = fullText.replace("^", "");
            SpannableString spannableString = new SpannableString(fullText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    refreshBanners();
                    loadConsentInfo();
                }
            };
            // Same marker handling and range arithmetic as the first-refusal text, with the
            // alternate link background color.
            spannableString.setSpan(clickableSpan, startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, ColorIds.consent_link_background_alt)),
                    startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.consent_link_text)),
                    startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (immediate) messageView.setText(spannableString);
            else animateTextChange(messageView, spannableString);
        } else {
            if (immediate) messageView.setText(fullText);
            else animateTextChange(messageView, SpannableString.valueOf(fullText));
        }
        // Users with the premium or ad-free flag get no premium button, leaving only the consent
        // button.
        if (AppPrefsUtil.isPremium(context) || AppPrefsUtil.isAdFree(context)) {
            declineButton.setVisibility(View.GONE);
        } else {
            declineButton.setVisibility(View.VISIBLE);
        }
        acceptButton.setText(context.getString(StringIds.consent_button_consent));
        declineButton.setText(context.getString(StringIds.consent_button_premium));
        acceptButton.setBackground(ContextCompat.getDrawable(context, DrawableIds.bg_button_secondary));
        declineButton.setBackground(ContextCompat.getDrawable(context, DrawableIds.bg_button_secondary));
    }

    private void continueConsentFlow() {
        showConsentDialogs();
    }

    /**
     * Decides after a successful status update whether the consent panel is needed. The panel
     * shows only when privacy options are not NOT_REQUIRED, the TCF flag is not 0 (an unset key
     * reads as -1 and passes), the user is neither premium nor ad-free, and consent is refused.
     * Every other case reports onConsentUpdated(true).
     */
    private void showConsentDialogs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Log.d(tag, "showConsentDialogs: consentInformation.canRequestAds() = " + consentInfo.canRequestAds());
        Log.d(tag, "showConsentDialogs: isPrivacyOptionsRequired() = " + isPrivacyOptionsRequired());
        Log.d(tag, "showConsentDialogs: refusedConsentForAds() = " + hasRefusedAdsConsent());
        Log.d(tag, "showConsentDialogs: IABTCF_gdprApplies = " + prefs.getInt("IABTCF_gdprApplies", -1));
        Log.d(tag, "showConsentDialogs: getPrivacyOptionsRequirementStatus = " + consentInfo.getPrivacyOptionsRequirementStatus());
        if (consentInfo.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
                && prefs.getInt("IABTCF_gdprApplies", -1) != 0
                && !AppPrefsUtil.isPremium(context) && !AppPrefsUtil.isAdFree(context)) {
            if (hasRefusedAdsConsent()) {
                // Users who already pressed a button on the panel once see the follow-up text
                // straight away; others first see the refusal text.
                if (prefs.getBoolean("GDPR_checked_first_time", false)) {
                    showConsentMessage(true, false);
                } else {
                    showRefusalMessage();
                }
                Transition changeBounds = new ChangeBounds();
                changeBounds.setDuration(600);
                changeBounds.addTarget(ViewIds.consent_layout);
                TransitionManager.beginDelayedTransition((ViewGroup) bannerLayout.getParent(), changeBounds);
                bannerLayout.setVisibility(View.VISIBLE);
                bannerLayout.bringToFront();
                // The panel stays up, so consentFinished is not set here; it is set later by the
                // form-dismissal or failure handlers.
                listener.onLoadingDone();
                listener.onFormShown();
            } else {
                listener.onLoadingDone();
                listener.onConsentUpdated(true);
                consentFinished = true;
            }
            return;
        }
        listener.onLoadingDone();
        listener.onConsentUpdated(true);
        consentFinished = true;
    }

    /**
     * For BANNER_ROTATING starts the shared timer with no initial delay, so the first banner
     * appears immediately and then every rotationIntervalMs. Other types post a fixed image into
     * banner_container on the UI thread.
     */
    public void startBanner(Activity act, BannerType bt) {
        if (bt == BannerType.BANNER_ROTATING) {
            if (rotationTimer == null) {
                rotationTimer = new Timer();
                rotationTimer.scheduleAtFixedRate(new RotatingBannerTask(this, act), 0, rotationIntervalMs);
            }
        } else {
            RelativeLayout rl = act.findViewById(ViewIds.banner_container);
            act.runOnUiThread(() -> addBannerImage(rl, act, bt));
        }
    }

    /**
     * Both branches hide the current image and drop its tap handler; only the rotating type also
     * stops and clears the shared timer, so a later startBanner can create a new one.
     */
    public void hideBanner(BannerType bt) {
        if (bt == BannerType.BANNER_ROTATING) {
            if (rotationTimer != null) {
                rotationTimer.cancel();
                rotationTimer.purge();
                rotationTimer = null;
            }
            if (bannerView != null) {
                setBannerVisibility(View.GONE);
                bannerView.setOnClickListener(null);
            }
        } else {
            if (bannerView != null) {
                setBannerVisibility(View.GONE);
                bannerView.setOnClickListener(null);
            }
        }
    }

    public void setFormLoaded(boolean loaded) {
        formLoaded = loaded;
    }

    public void setConsentFinished(boolean finished) {
        consentFinished = finished;
    }

    /**
     * Bringing the view to the front keeps a shown banner above its siblings in the container;
     * with no bannerView this does nothing.
     */
    public void setBannerVisibility(int visibility) {
        if (bannerView != null) {
            bannerView.setVisibility(visibility);
            bannerView.bringToFront();
        }
    }

    /**
     * A failed status update is treated like no consent being needed: loading ends and ads are set
     * up with true.
     */
    private void handleConsentError(FormError err) {
        Log.d(tag, "showConsentDialog: " + err.getErrorCode() + " " + err.getMessage());
        if (listener != null) {
            listener.onLoadingDone();
            listener.onConsentUpdated(true);
        }
        consentFinished = true;
    }

    /**
     * The forced path runs the same error handling, then hands the error to the caller's callback.
     */
    private void notifyError(ConsentResultCallback cb, FormError err) {
        handleConsentError(err);
        cb.onConsentResult(err);
    }

    /**
     * Unlike onConsentFormDismissed, an error returns right after the callback, without setting
     * consentFinished or clearing loadingConsent, and a successful close never calls cb; the panel
     * is not reopened on this path.
     */
    private void onConsentFormDismissedWithCallback(ConsentResultCallback cb, FormError err) {
        if (listener != null) listener.onLoadingDone();
        if (err != null) {
            formLoaded = true;
            Log.d(tag, "onConsentFormLoadSuccess: " + err.getMessage());
            cb.onConsentResult(err);
            return;
        }
        if (listener != null && consentInfo.canRequestAds()) listener.onAdsRequested();
        // Completion is reported unless a reopen was requested and consent is still refused, in
        // which case nothing is sent to the listener.
        if (listener != null && (!showFormOnReady || !hasRefusedAdsConsent())) {
            listener.onConsentUpdated(false);
        }
        consentFinished = true;
        loadingConsent = false;
    }

    /**
     * Only reached after requestConsentInfoUpdate succeeds in showConsentFormForced;
     * onAdsRequested is sent without waiting for the form load's callbacks.
     */
    private void loadConsentFormWithCallback(ConsentResultCallback cb) {
        loadingConsent = true;
        UserMessagingPlatform.loadConsentForm(activity.getApplicationContext(),
                form -> showConsentFormWithCallback(cb, form),
                formError -> onConsentLoadFailedWithCallback(cb, formError));
        if (listener != null && consentInfo.canRequestAds()) listener.onAdsRequested();
    }

    private void showConsentFormWithCallback(ConsentResultCallback cb, ConsentForm form) {
        form.show(activity, formError -> onConsentFormDismissedWithCallback(cb, formError));
    }

    private void onConsentLoadFailedWithCallback(ConsentResultCallback cb, FormError err) {
        Log.d(tag, "onConsentFormLoadFail: " + err.getMessage());
        if (listener != null) {
            listener.onLoadingDone();
            listener.onConsentUpdated(true);
        }
        showFormOnReady = false;
        consentFinished = true;
        loadingConsent = false;
        cb.onConsentResult(err);
    }

    /**
     * Always refreshes consent status and loads the form, skipping the formLoaded and ads-enabled
     * shortcuts of requestConsentUpdate. cb receives only errors: a failed update, a failed load
     * or an error when the form closes.
     */
    public void showConsentFormForced(ConsentResultCallback cb) {
        if (listener != null) listener.onFormDismissed();
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);
        if (consentFormConfig != null) paramsBuilder = paramsBuilder.setConsentDebugSettings(consentFormConfig);
        Log.d(tag, "showConsentDialogForce: requestConsentInfoUpdate");
        ConsentRequestParameters params = paramsBuilder.build();
        consentInfo.requestConsentInfoUpdate(activity, params, () -> loadConsentFormWithCallback(cb),
                formError -> notifyError(cb, formError));
    }

    /**
     * Loads and shows the UMP form without refreshing consent status first; loadingConsent stays
     * true until onConsentFormDismissed or onConsentFormFailed clears it.
     */
    public void loadConsentInfo() {
        if (listener != null) listener.onFormDismissed();
        loadingConsent = true;
        UserMessagingPlatform.loadConsentForm(activity.getApplicationContext(),
                form -> showConsentForm(form),
                formError -> onConsentFormFailed(formError));
        if (listener != null && consentInfo.canRequestAds()) listener.onAdsRequested();
    }

    /**
     * Normal entry point of the consent flow. Returns early with onConsentUpdated(true) when a
     * form was already loaded or ads are disabled in app prefs, the latter also setting
     * formLoaded; otherwise it refreshes status and continues in showConsentDialogs or
     * handleConsentError.
     */
    public void requestConsentUpdate() {
        if (consentInfo == null) {
            Log.e(tag, "showConsentDialogs: consentInformation is null, please override getConsentInformation() function in activity");
            return;
        }
        listener.onFormDismissed();
        if (formLoaded) {
            consentFinished = true;
            listener.onConsentUpdated(true);
            listener.onLoadingDone();
            return;
        }
        if (!AppPrefsUtil.areAdsEnabled(context)) {
            consentFinished = true;
            formLoaded = true;
            listener.onConsentUpdated(true);
            listener.onLoadingDone();
            return;
        }
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);
        if (consentFormConfig != null) paramsBuilder = paramsBuilder.setConsentDebugSettings(consentFormConfig);
        Log.d(tag, "showConsentDialog: requestConsentInfoUpdate");
        ConsentRequestParameters params = paramsBuilder.build();
        consentInfo.requestConsentInfoUpdate(activity, params,
                () -> continueConsentFlow(),
                formError -> handleConsentError(formError));
    }

    private void showDeclinePrompt() {
        showConsentMessage(false, false);
    }

    /**
     * State table: in state 0 the primary button moves to the follow-up text, and the secondary
     * one opens the form and asks for the panel to return if consent stays refused. In state 1 the
     * primary button opens the form, and the secondary one dismisses the panel.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.consent_primary_button) {
            if (state == 0) {
                showDeclinePrompt();
            } else if (state == 1) {
                acceptAndRefresh();
                // Stored flag makes later refusals skip the first-time text and open on the
                // follow-up message.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GDPR_checked_first_time", true).apply();
            }
        } else if (view.getId() == ViewIds.consent_secondary_button) {
            if (state == 0) {
                acceptAndRefresh();
                // Set after loadConsentInfo has started the load; the flag is read only when the
                // form closes.
                showFormOnReady = true;
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GDPR_checked_first_time", true).apply();
            } else if (state == 1) {
                dismissBanner();
            }
        }
    }

    private void acceptAndRefresh() {
        refreshBanners();
        loadConsentInfo();
    }

    /**
     * Hides the panel, then resets the flags on the UI thread so the listener can react to the
     * privacy change.
     */
    private void dismissBanner() {
        hideBannerLayout();
        if (activity == null) return;
        activity.runOnUiThread(() -> resetConsentFlags());
    }

    /**
     * The new text is set when the fade-out ends, so the old text stays visible for the length of
     * the animation.
     */
    private void animateTextChange(TextView textView, SpannableString newText) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText(newText);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textView.startAnimation(fadeOut);
    }

    /**
     * One rotating banner: the image resource, the tap action and the label sent to analytics when
     * RotatingBannerTask handles a tap.
     */
    public class BannerItem {
        final int imageRes;
        ClickAction action;
        String trackLabel;

        public BannerItem(int iconRes, ClickAction action, String trackLabel) {
            this.imageRes = iconRes;
            this.action = action;
            this.trackLabel = trackLabel;
        }
    }

    /**
     * From the code above, onConsentUpdated(true) follows errors, ads disabled or no panel needed,
     * and false follows form dismissal or refreshBanners; onFormDismissed is sent before each new
     * status or form request.
     */
    public interface ConsentListener {
        void onConsentUpdated(boolean setupAdsImmediately);

        void onPrivacyChanged(boolean toBillingMan);

        void onLoadingDone();

        void onFormShown();

        void onFormDismissed();

        void onAdsRequested();

        void onBannerClosed();
    }

    /**
     * Tap behavior of a BannerItem, run by RotatingBannerTask on the UI thread.
     */
    public interface ClickAction {
        void run();
    }

    public enum BannerType {
        BANNER_ROTATING(0),
        BANNER_SKI(1),
        BANNER_BIKE(2);

        private int code;

        BannerType(int i) {
            this.code = i;
        }
    }

    /**
     * Used only by showConsentFormForced; receives the FormError on its failure paths.
     */
    public interface ConsentResultCallback {
        void onConsentResult(FormError error);
    }
}
