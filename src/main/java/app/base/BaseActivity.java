/*
 * Wraps subclass screens in a shared layout that adds a banner ad slot, an optional side drawer,
 * billing for ad-free, premium and promo products, background sound, game sign-in, and delayed
 * update and recommendation checks. onCreate leads into initActivityFull, which stores the feature
 * mask, reads the stored flags and inflates the shared layout. It then either plays a launcher
 * intro, with timed setupSession and finishIntro calls, or shows the content at once. Two bit sets
 * gate the behavior: featureMask from the subclass, tested by hasFeature, and featList from the
 * preferences key "Feat". The setContentView overrides place subclass layouts inside
 * contentContainer, so initActivityFull must run before them.
 */
package app.base;

import ads.consent.AppLib;
import ads.consent.Purchase;

import billing.BillingHelper;
import common.Analytics;
import common.AppConfig;
import common.AppPrefsUtil;
import common.ProductIds;
import dialogs.ExitDialog;
import adsupport.AdConfigKey;
import adsupport.BackgroundTask;
import gameservices.GameHelper;
import sidemenu.DrawerHeaderInfo;
import sidemenu.DrawerHeaderViews;
import sidemenu.MenuAdapter;
import sidemenu.MenuItem2;
import resources.AnimIds;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import recom.RecomSync;
import splash.DialogLoaderTask;
import splash.DialogResult;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.PinkiePie;
import com.rennenia.applib.recom.RecomUpdater;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;

public class BaseActivity extends Activity {

    /**
     * Remote feature flags, stored in preferences under "Feat".
     */
    private int featList;
    /**
     * Fallback for featList when preferences have no "Feat" entry; set in initActivityFull and
     * reused by onStart and by the config-updated broadcast.
     */
    private int defaultFeatures;
    /**
     * Feature flags passed when the activity was created, see {@link #hasFeature(int)}.
     */
    private int featureMask = 1;
    /**
     * True after the banner's last load succeeded and false after a failure; createAdClickListener
     * uses it to choose what a placeholder click does.
     */
    private boolean adLoaded;
    /**
     * When true, refreshAds treats the user like an ad-free buyer and empties the ad slot.
     */
    private boolean adsDisabled;
    /**
     * Placeholder image in the ad slot, visible while no banner is loaded; setupAdView and
     * refreshAds look it up again each time they run.
     */
    private ImageView adFallbackImage;
    /**
     * Created in initActivityFull on the main thread; it carries the intro timers and the delayed
     * update check, and onDestroy drops all of its pending callbacks.
     */
    private Handler uiHandler;
    /**
     * Time of the back press that showed the press-again toast; onBackPressed compares later
     * presses against it with a 2000 ms window.
     */
    private long lastBackPressTime;
    private long lastPromptTime = 0L;
    /**
     * Refresh delay used only in the fallback ad config when appConfig is null.
     */
    private long adRefreshDelay = 10000L;
    private ActionReceiver actionReceiver;
    private BillingHelper billingHelper;

    /**
     * Drawer views and adapter are filled by setupDrawer, which runs inside setupSession, so they
     * stay null until then; closeDrawer and removeMenuItem check for null.
     */
    private DrawerLayout drawerLayout;
    private View footerView;
    private DrawerHeaderViews headerHolder;
    private MenuAdapter menuAdapter;

    /**
     * Frame inside the shared layout that receives subclass content through the setContentView
     * overrides; initActivityFull or finishIntro makes it visible.
     */
    protected View contentContainer;
    /**
     * Outside listener that the banner callbacks forward to whenever it is set.
     */
    private AdListener adListener;

    protected GameHelper gameHelper;
    /**
     * Shown when a purchase starts and dismissed when billing setup reports back.
     */
    private ProgressDialog progressDialog;
    private Analytics analytics;
    /**
     * Loading overlay owned by showLoadingOverlay and dismissLoading; showLoadingOverlay returns
     * early while one is showing, so only one is shown at a time.
     */
    private Dialog fullscreenDialog;
    private AppConfig appConfig;
    /**
     * Dialog delivered by DialogLoaderTask and waiting for finishIntro to show it; null when none
     * has loaded, when offline or ad-free, or after it has been shown.
     */
    private DialogResult pendingDialog = null;
    /**
     * Lazy cache filled by getPrefs.
     */
    private SharedPreferences prefs;

    protected boolean fullscreenMode = false;
    /**
     * Turns on logDebug output and the GameHelper debug log.
     */
    protected boolean gameDebug;
    /**
     * Set to false before an outside dialog or link covers the activity, so onPause, onStop and
     * onDestroy leave the sound playing; start, restart and resume set it back to true.
     */
    protected boolean musicActive = true;
    /**
     * False while initActivityFull runs and through the launcher intro; onBackPressed ignores
     * presses until it is true.
     */
    protected boolean backEnabled = true;
    /**
     * Kept up to date by onWindowFocusChanged, so onResume starts the sound only when the window
     * has focus.
     */
    protected boolean windowFocused = true;
    /**
     * When set, the update and recommendation checks run on the next onPostResume.
     */
    protected boolean pendingUpdateCheck = false;
    protected boolean shouldPauseViewOnBackground = false;
    /**
     * Handed to GameHelper when it is created lazily; changing it afterwards does not affect a
     * helper that already exists.
     */
    protected int gameHelperId = 1;

    public BaseActivity() {
        // Registration happens in the constructor, so it comes before every lifecycle callback of
        // this activity.
        AppLib.register(this);
    }

    /**
     * Display a message to console
     *
     * @param message Message that need to be displayed
     */
    protected static void logWarning(String message) {
        Log.w("Applib BaseActivity ", "AppLib Warning: " + message);
    }

    /**
     * Returns 0 until appConfig is loaded. Billing runs only in state 0, and the update check runs
     * only below 2.
     */
    protected byte getAdState() {
        if (appConfig == null) return 0;
        return appConfig.getAdState();
    }

    /**
     * Override to return true to keep the placeholder hidden; setupAdView, refreshAds and the
     * banner failure callback all check it.
     */
    protected boolean isAdHidden() {
        return false;
    }

    /**
     * Loads the reward dialog in the background only when online and not ad-free; otherwise it
     * drops any dialog loaded earlier. The result goes to pendingDialog, and when showWhenReady is
     * true, finishIntro runs as soon as the result arrives.
     */
    private void loadReward(boolean showWhenReady) {
        if (isOnline() && !isPremium()) {
            new DialogLoaderTask(this, showWhenReady) {
                @Override
                public void onLoaded(DialogResult dialogResult, boolean showWhenReady) {
                    BaseActivity.this.pendingDialog = dialogResult;
                    if (showWhenReady) {
                        BaseActivity.this.finishIntro();
                    }
                }
            }.execute(new Void[0]);
        } else {
            pendingDialog = null;
        }
    }

    /**
     * Has no effect before setupDrawer has built the adapter, or when drawer bit 1024 is off.
     */
    protected void removeMenuItem(int i) {
        if (menuAdapter != null) menuAdapter.removeItem(i);
    }

    /**
     * Needs appConfig, so it is only valid after initActivityFull; every billing callback calls
     * it.
     */
    public ProductIds getProductIds() {
        return appConfig.getProductIds();
    }

    protected void onRateClicked() {

    }

    protected void onShareSelected() {

    }

    protected void setGameHelperId(int gameHelperId) {
        this.gameHelperId = gameHelperId;
    }

    /**
     * Reads the ad-free flag rather than the premium product, and all the ad and reward checks go
     * through it.
     */
    protected boolean isPremium() {
        return AppPrefsUtil.isAdFree(getApplicationContext());
    }

    /**
     * Override to return true to require a second back press within 2000 ms before the activity
     * closes.
     */
    protected boolean shouldConfirmExit() {
        return false;
    }

    /**
     * Runs after each setContentView. When online, it hands off to refreshAds. When offline, it
     * reports a network error to adListener and shows the placeholder, hidden for ad-free users or
     * when isAdHidden. A click on the placeholder then shows the offline dialog.
     */
    protected void setupAdView() {
        if (hasFeature(1)) {
            if (isOnline()) {
                refreshAds();
            } else {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(
                        new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "App is Offline",
                            "com.acmeapps.applib", null, null));
                }
                adFallbackImage = findViewById(ViewIds.ivAdImage);

                if (adFallbackImage != null) {
                    adFallbackImage.setImageResource(getAdPlaceholder());
                    if (isPremium() || isAdHidden()) {
                        adFallbackImage.setVisibility(View.GONE);
                    }
                    adFallbackImage.setOnClickListener(createAdClickListener());
                }
            }
        }
    }

    protected final boolean shouldShowAds() {
        // Needs bit 2 of the stored flags and no ad-free purchase. For example, featList 3 gives
        // true, and featList 1 gives false.
        return ((featList & 2) == 2) && !isPremium();
    }

    private boolean isRewardEnabled() {
        // Needs bit 4 of the stored flags and no ad-free purchase.
        return ((featList & 4) == 4) && !isPremium();
    }

    private boolean shouldLoadReward() {
        // Needs both subclass bit 512 and the stored reward bit, so either side can turn the
        // reward intro off.
        return hasFeature(512) && isRewardEnabled();
    }

    private boolean canShowExitDialog() {
        // The exit dialog needs subclass bit 32 and also shouldShowAds.
        return hasFeature(32) && shouldShowAds();
    }

    /**
     * Creates a new banner of getAdSize for the given unit, wires its callbacks and adds it to the
     * slot; pauseAds and resumeAds act only on the slot's first child.
     */
    private void loadAd(RelativeLayout baseAdView, String placementId) {
        BaseAdView adView = new AdView(this);
        adView.setAdUnitId(placementId);
        adView.setAdSize(getAdSize());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (adListener != null) { adListener.onAdClicked(); }
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                if (adListener != null) { adListener.onAdClosed(); }
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failure marks the ad as not loaded and brings back the placeholder unless
                // isAdHidden, so the slot is not left blank.
                adLoaded = false;
                logWarning("FAILED TO LOAD ADS: " + loadAdError.getCode());
                if (adFallbackImage != null && !isAdHidden()) {
                    adFallbackImage.setVisibility(View.VISIBLE);
                }
                super.onAdFailedToLoad(loadAdError);
                if (adListener != null) { adListener.onAdFailedToLoad(loadAdError); }
            }

            @Override
            public void onAdImpression() {
                if (adListener != null) { adListener.onAdImpression(); }
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // After a load the placeholder is hidden, and adLoaded makes placeholder clicks do
                // nothing while online.
                adLoaded = true;
                if (adFallbackImage != null) { adFallbackImage.setVisibility(View.GONE); }
                PinkiePie.DianePie();
                if (adListener != null) {
                    AdListener listener = adListener;
                    PinkiePie.DianePie();
                }
            }

            @Override
            public void onAdOpened() {
                if (adListener != null) { adListener.onAdOpened(); }
                super.onAdOpened();
            }
        });
        baseAdView.addView(adView);
        try {
            createAdRequest();
            PinkiePie.DianePie();
        } catch (Exception e) { }
    }

    /**
     * Called through stopBilling from onStop; syncBilling connects the same helper again on the
     * next start.
     */
    private void releaseBilling() {
        if (billingHelper != null) {
            billingHelper.disconnect();
        }
    }

    /**
     * Runs the delayed update and recommendation checks.
     */
    private void scheduleUpdates() {
        // Waits 500 ms. The update check then needs bit 64, an ad state below 2, a network
        // connection, and more than UpdateDelay since a4uUptime; the default delay of 8640000 ms
        // is 2.4 hours, and a missing timestamp reads as 0, which makes the first check due. The
        // timestamp is written after startUpdate even when it returned false. Then the
        // recommendation service starts when it is due.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasFeature(64) && getAdState() < 2) {
                    long lastUpdate = AppPrefsUtil.getPreferences(BaseActivity.this)
                        .getLong("a4uUptime", 0L);
                    if (System.currentTimeMillis() - lastUpdate
                        > getPrefs().getLong("UpdateDelay", 8640000L) && isOnline()) {
                        startUpdate();
                        SharedPreferences.Editor editor =
                            AppPrefsUtil.getPreferences(BaseActivity.this).edit();
                        editor.putLong("a4uUptime", System.currentTimeMillis());
                        editor.apply();
                    }
                }
                if (shouldShowRecom() && isOnline() && shouldGenerateRecom()) {
                    startRecomUpdater();
                }
            }
        }, 500L);
    }

    /**
     * The timestamp is written with commit, synchronously, before the service starts, so another
     * call within AutoRecomTimeout finds it too recent.
     */
    private void startRecomUpdater() {
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        startService(new Intent(this, RecomUpdater.class));
    }

    /**
     * Applies the sound config, sets up game sign-in, starts billing when bit 4 is set, registers
     * the action receiver and builds the drawer. Each branch of initActivityFull calls it once,
     * either directly or from an intro timer 300 or 600 ms after creation.
     */
    private void setupSession() {
        if (this instanceof ConfigurableActivity) {
            AppPrefsUtil.setSoundConfig(((ConfigurableActivity) this).getSoundConfig());
        }
        musicActive = true;
        if (this instanceof GameHelper.GameHelperListener) {
            // Creates the helper lazily with gameHelperId.
            if (gameHelper == null) getGameHelper();
            SharedPreferences prefs = getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE);
            // Connects on start only if the user was signed in at the last onStop.
            gameHelper.setConnectOnStart(prefs.getBoolean("GooglePlusLoggedIN", false));
            gameHelper.setup((GameHelper.GameHelperListener) this);
        }
        if (hasFeature(4)) {
            startBilling();
        }
        final IntentFilter actions = new IntentFilter();
        actions.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        actions.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        actions.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        actions.addAction("SHARE_SELECTED");
        actions.addAction("RATE_US_CLICKED");
        actions.addAction("a4u_config_updated");
        actionReceiver = new ActionReceiver();
        // Unregistered in onDestroy. Until this runs, actionReceiver stays null. From Android 13 on,
        // only this app may send these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(actionReceiver, actions, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actions);
        }
        setupDrawer();
    }

    /**
     * Get application preferences
     */
    protected SharedPreferences getPrefs() {
        // Filled on first use with the application-wide preferences, which hold the flags, delays
        // and recommendation timestamps.
        if (prefs == null) {
            prefs = AppPrefsUtil.getPreferences(getApplicationContext());
        }

        return prefs;
    }

    @Override
    protected void onDestroy() {
        // The null check covers an activity destroyed before the delayed setupSession ran.
        if (actionReceiver != null) { unregisterReceiver(actionReceiver); }
        // Dropping pending callbacks keeps the intro timers and the delayed update from running on
        // a destroyed activity.
        if (uiHandler != null) { uiHandler.removeCallbacksAndMessages(null); }
        if (musicActive) AppPrefsUtil.stopSound();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the banner with the activity; onResume resumes it when bit 1 is set.
        if (hasFeature(1)) {
            pauseAds();
        }
        if (musicActive) {
            AppPrefsUtil.stopSound();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before scheduling, so the check runs on the first resume only.
        // initActivityFull sets it when no intro or reward dialog will schedule it.
        if (pendingUpdateCheck) {
            pendingUpdateCheck = false;
            scheduleUpdates();
        }
    }

    @Override
    protected void onRestart() {
        musicActive = true;
        super.onRestart();
    }

    private boolean shouldGenerateRecom() {
        // True when recommendations are enabled and more than AutoRecomTimeout has passed since
        // LAST_RECOM_GENERATION. With the default of 86400000 ms (24 hours), a generation 25 hours
        // ago gives true and one 23 hours ago gives false.
        final SharedPreferences prefs = getPrefs();
        return shouldShowRecom() &&
            (System.currentTimeMillis() - prefs.getLong("LAST_RECOM_GENERATION", 0L)) >
            autoRecomTimeout();
    }

    private long autoRecomTimeout() {
        return getPrefs().getLong("AutoRecomTimeout", 86400000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFeature(1)) {
            resumeAds();
        }
        // Sound starts only with window focus, sound switched on and a ConfigurableActivity;
        // onWindowFocusChanged covers the case where focus arrives after resume.
        if (windowFocused && !AppPrefsUtil.isSoundOff(this)
            && this instanceof ConfigurableActivity) {
            AppPrefsUtil.startSound(this, ((ConfigurableActivity) this).getSoundConfig());
        }
        musicActive = true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppLib.onConfigurationChanged(getApplication(), configuration);
    }

    /**
     * Resumes the banner only when it is the slot's first child. A missing slot throws inside the
     * try, and the exception is printed, not rethrown.
     */
    private void resumeAds() {
        try {
            final RelativeLayout adParent = findViewById(ViewIds.a4uadview);
            if (adParent.getChildCount() > 0 && adParent.getChildAt(0) instanceof AdView) {
                AdView currentAdView = (AdView) adParent.getChildAt(0);
                currentAdView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For ad-free users or when adsDisabled, it empties the slot and hides the placeholder.
     * Otherwise it loads a banner only when the config provider is "AM" and attaches the click
     * listener to the placeholder. In every branch, isAdHidden then hides the placeholder.
     */
    protected void refreshAds() {
        if (!hasFeature(1)) return;
        final RelativeLayout adParent = findViewById(ViewIds.a4uadview);
        adFallbackImage = findViewById(ViewIds.ivAdImage);
        if (adFallbackImage != null) {
            adFallbackImage.setImageResource(getAdPlaceholder());
        }

        if (isPremium() || adsDisabled) {

            if (adParent != null && adParent.getChildCount() > 0) {
                adParent.removeAllViews();
            }

            if (adFallbackImage != null) adFallbackImage.setVisibility(View.GONE);
        } else {
            AdConfigKey adConfig = getAdConfig();

            // With no appConfig, getAdConfig returns provider "AM", so a banner is still tried.
            if (adParent != null && adConfig.provider.equals("AM")) {
                loadAd(adParent, adConfig.unitId);
            }

            if (adFallbackImage != null) {
                adFallbackImage.setOnClickListener(createAdClickListener());
            }
        }

        if (isAdHidden()) {
            if (adFallbackImage != null) adFallbackImage.setVisibility(View.GONE);
        }
    }

    /**
     * This link getter and the ones below fall back to fixed values while appConfig is null; the
     * links fall back to "nolink".
     */
    protected String getRateLink() {
        if (appConfig == null) return "nolink";
        return appConfig.getRateLink();
    }

    protected String getShareLink() {
        if (appConfig == null) return "nolink";
        return appConfig.getShareLink();
    }

    protected String getMoreAppsLink() {
        if (appConfig == null) return "nolink";
        return appConfig.getMoreAppsLink();
    }

    protected String getRedirectLink() {
        if (appConfig == null) return "nolink";
        return appConfig.getRedirectLink();
    }

    protected String getAppName() {
        if (appConfig == null) return "Acmeapps";
        return appConfig.getAppName();
    }

    protected int getAdPlaceholder() {
        // Before appConfig loads, the vertical unavailable drawable is used.
        if (appConfig == null) return DrawableIds.a4u_ad_vertical_unavailable;
        return appConfig.getBannerPlaceholder();
    }

    protected String getStoreUrl() {
        if (appConfig == null) return getString(StringIds.a4u_google_play_url);
        return appConfig.getStoreLink();
    }

    protected void openRateLink() {
        // With musicActive false, the sound keeps playing while the rate dialog covers the
        // activity.
        musicActive = false;
        AppPrefsUtil
            .showRateDialog(this, getAppName(), getMoreAppsLink(), getRateLink(),
                getRedirectLink(), getShareLink());
    }

    protected AdConfigKey getAdConfig() {
        // Before appConfig loads, this fixed banner config uses adRefreshDelay, which is 10000 ms.
        if (appConfig == null) return new AdConfigKey("AM",
            "BN",
            "0",
            adRefreshDelay);
        return appConfig.getBannerSettings();
    }

    protected AdSize getAdSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * Opens the store URL when online. If no app can handle it, the exception message picks one of
     * three alerts by matching two store markers, and the developer alert is the fallback.
     */
    protected void openStoreLink() {
        if (AppPrefsUtil.isOnline(getApplicationContext())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getStoreUrl()));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                // Concatenating with "" turns a null message into "null", so the contains calls
                // never meet null.
                final String errorMsg = "" + ex.getMessage();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                    errorMsg.contains("samsungapps") ? getString(StringIds.a4u_samsung_alert) :
                        errorMsg.contains("amzn://") ? getString(StringIds.a4u_amazon_alert) :
                            getString(StringIds.a4u_developer_alert));
                builder.setTitle(StringIds.a4u_developer_alert_title);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        } else {
            // display message, that no internet connection is available
            AppPrefsUtil.showOfflineDialog(this);
        }
    }

    protected boolean isOnline() {
        return AppPrefsUtil.isOnline(getApplicationContext());
    }

    protected void onDeveloperLinkClick() {

    }

    protected void startBilling() {
        // The helper is built only in ad state 0; every later billing call checks it for null.
        if (getAdState() == 0) {
            initBilling();
        }
    }

    private void queryBillingPurchases() {
        if (billingHelper != null) { billingHelper.connect(); }
    }

    private void initBilling() {
        // Each listener callback moves to the UI thread. Setup dismisses any purchase progress
        // dialog and shows an alert on failure. Product state changes update the stored ad-free,
        // premium or promo flag, refresh the ads and run the unlock hooks. Finished purchases go
        // to the per-product hooks, and a purchase request shows a non-cancelable progress dialog
        // and connects, or cancels it when offline.
        billingHelper = new BillingHelper.BillingBuilder(this,
            getProductIds()).setListener(new BillingHelper
            .BillingListener() {

            @Override
            public void onSetupFinished(final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (!success) {
                            new AlertDialog.Builder(BaseActivity.this)
                                .setMessage(StringIds.a4u_billing_not_supported)
                                .setPositiveButton("OK", null)
                                .create().show();
                        }
                    }
                });
            }

            @Override
            public void onProductStateChanged(final String id, final boolean acquired) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The id is compared with the ad-free, premium and promo ids in that
                        // order; an id that matches none of them is ignored.
                        if (id.equals(getProductIds().getAdFreeId())) {
                            AppPrefsUtil.setAdFree(getApplicationContext(), acquired);
                            refreshAds();
                            if (acquired) {
                                onBuyAdblock();
                            }
                        } else if (id.equals(getProductIds().getPremiumId())) {
                            AppPrefsUtil.setPremium(getApplicationContext(), acquired);
                            refreshAds();
                            if (acquired) {
                                onPremiumUnlocked();
                                // Purchase analytics events are sent only when bit 2048 is set.
                                if (BaseActivity.this.hasFeature(2048)) {
                                    Analytics.getInstance(
                                        BaseActivity.this).sendEvent("Premium", "PAID", "purchased",
                                        1L);
                                }
                            }
                        } else if (id.equals(getProductIds().getPromoId())) {
                            AppPrefsUtil.setPromo(getApplicationContext(), acquired);
                            refreshAds();
                            if (acquired) {
                                onPromoUnlocked();
                                if (BaseActivity.this.hasFeature(2048)) {
                                    Analytics.getInstance(BaseActivity.this)
                                        .sendEvent("Premium", "PAID_PROMO", "purchased", 1L);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onPurchaseCompleted(final Purchase purchase) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (purchase.getProductId().equals(getProductIds().getAdFreeId())) {
                            onAdFreePurchase(purchase);
                        } else if (purchase.getProductId().equals(getProductIds().getPremiumId())) {
                            onPremiumPurchase(purchase);
                        } else if (purchase.getProductId().equals(getProductIds().getPromoId())) {
                            onPromoPurchase(purchase);
                        }
                    }
                });
            }

            @Override
            public void onPurchaseRequested() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(BaseActivity.this);
                        progressDialog.setMessage(getString(StringIds.a4u_purchase_started));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Connecting here starts the purchase flow; offline, the dialog is
                        // cancelled and the offline notice is shown.
                        if (isOnline()) { billingHelper.connect(); } else {
                            progressDialog.cancel();
                            showOfflineNotice();
                        }
                    }
                });
            }
        }).build();
    }

    protected void onBuyAdblock() {
        // 1100 is the "remove ads" menu item
        removeMenuItem(1100);
    }

    protected void onPremiumUnlocked() {
    }

    protected void onAdFreePurchase(Purchase purchase) {
    }

    protected void onPremiumPurchase(Purchase purchase) {

    }

    protected void onPromoPurchase(Purchase purchase) {

    }

    protected void showOfflineNotice() {
        // With musicActive false, the sound keeps playing under the offline dialog.
        musicActive = false;
        AppPrefsUtil.showOfflineDialog(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the game helper and, in ad state 0 and only with non-null data, to
        // billing.
        super.onActivityResult(requestCode, resultCode, data);
        if (gameHelper != null) {
            gameHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (getAdState() == 0) {
            if (billingHelper != null && data != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    protected boolean startUpdate() {
        // Returns false when offline or while a BackgroundTask is running, so no second task
        // starts; otherwise it starts one with the current ad state.
        if (!AppPrefsUtil.isOnline(this) || BackgroundTask.isRunning()) return false;
        new BackgroundTask(getAdState()).execute(new Context[] {this});
        return true;
    }

    protected void onPromoUnlocked() {
    }

    protected void onPremiumClicked() {
        // The click event is logged under bit 2048 even when no billing helper exists.
        if (billingHelper != null) {
            billingHelper.prepare();
            billingHelper.purchasePremium(this);
        }
        if (hasFeature(2048)) {
            Analytics.getInstance(this).sendEvent("Premium", "PAID", "clicked", 1L);
        }
    }

    private void startAdblockPurchase() {
        // Used by showPremiumDialog for the ad-free product; it does nothing when billing was
        // never built.
        if (billingHelper != null) {
            billingHelper.prepare();
            billingHelper.purchase(this);
        }
    }

    private void finishIntro() {
        // With a loaded dialog and no ad-free purchase, it shows the dialog and leaves
        // scheduleUpdates to the dialog's dismissal, which also hides the reward view; the reward
        // view's animation and image are cleared at once. Without a dialog, it shows the content,
        // hides the reward view and schedules the updates right away.
        if (pendingDialog != null && !isPremium()) {
            pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    View reward = findViewById(ViewIds.reward);
                    if (reward != null) {
                        reward.clearAnimation();
                        reward.setVisibility(View.GONE);
                        // Updates are scheduled from the dismissal only when the reward view
                        // exists.
                        scheduleUpdates();
                    }
                }
            });
            if (!isFinishing()) {
                pendingDialog.show();
                // pendingDialog is cleared once shown, so a dialog is shown at most once. While
                // finishing it is neither shown nor cleared.
                pendingDialog = null;
            }
            View reward = findViewById(ViewIds.reward);
            if (reward != null) {
                reward.clearAnimation();
                ((ImageView) reward).setImageDrawable(null);
            }
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            View reward = findViewById(ViewIds.reward);
            if (reward != null) {
                reward.clearAnimation();
                reward.setVisibility(View.GONE);
            }
            scheduleUpdates();
        }
    }

    protected AdRequest createAdRequest() {
        // A hook for subclasses; by default it hands off to buildAdRequest.
        return buildAdRequest();
    }

    /**
     * Create the list of actions (menu options) available in the drawer, keyed by action id
     *
     * @return SparseArray of MenuItem2 elements to be displayed
     */
    protected SparseArray<MenuItem2> createMenuItems() {
        // Keys are action ids: 1000 is the highlighted main entry, and 1100 is added only when
        // billing bit 4 is on and no ad-free purchase exists. handleMenuAction acts on 1100 to
        // 1300, while 1000 and 1400 only close the drawer.
        final SparseArray<MenuItem2> menuItems = new SparseArray<>();
        menuItems.put(1000,
            createMenuItemFull(DrawableIds.a4u_menu_home, StringIds.a4u_drawer_item_main_menu,
                true));
        if (hasFeature(4) && !AppPrefsUtil.isAdFree(this)) {
            menuItems.put(1100,
                createMenuItem(DrawableIds.a4u_menu_remove_ads, StringIds.a4u_drawer_item_buy));
        }
        menuItems.put(1200,
            createMenuItem(DrawableIds.a4u_menu_more_games, StringIds.a4u_drawer_item_more_apps));
        menuItems.put(1300,
            createMenuItem(DrawableIds.a4u_menu_rate_us, StringIds.a4u_drawer_item_rate));
        menuItems.put(1400,
            createMenuItem(DrawableIds.a4u_menu_exit, StringIds.a4u_drawer_item_other_games));
        return menuItems;
    }

    protected final boolean shouldShowRecom() {
        // Needs subclass bit 128 and bit 1 of the stored flags.
        return hasFeature(128) && ((featList & 1) == 1);
    }

    protected final boolean isIntroEnabled() {
        // Needs subclass bit 256 and bit 8 of the stored flags; initActivityFull reads it after
        // loading featList.
        return hasFeature(256) && ((featList & 8) == 8);
    }

    /**
     * Display a message to console
     *
     * @param message Message that need to be displayed
     */
    protected void logDebug(String message) {
        if (gameDebug) {
            Log.d("Applib BaseActivity ", message);
        }
    }

    protected boolean hasFeature(int feature) {
        // Every bit of the argument must be set. For example, featureMask 5 gives true for 1, 4
        // and 5, but false for 2 and 3.
        return (featureMask & feature) == feature;
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: an open drawer is closed; otherwise the exit dialog opens when
        // allowed; otherwise, with shouldConfirmExit, a toast appears if 2000 ms or more have
        // passed since the last one; otherwise the default back runs. For example, a toast at t,
        // then a press at t+1500, finishes the activity, while a press at t+2500 shows the toast
        // again.
        if (backEnabled) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer();
            } else if (canShowExitDialog()) {
                new ExitDialog(this) {
                    @Override
                    public void onConfirm() {
                        BaseActivity.this.finish();
                    }
                }.show();
            } else if (shouldConfirmExit() && System
                .currentTimeMillis() - lastBackPressTime
                >= 2000L) {
                lastBackPressTime = System.currentTimeMillis();
                showToast(getString(StringIds.a4u_back_pressed_again_2_finish),
                    Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }
    }

    protected void openDeveloper() {
        // Offline, the sound keeps playing under the offline notice.
        if (isOnline()) {
            startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.a4u_google_play_full_url))));
            onDeveloperLinkClick();
        } else {
            musicActive = false;
            showOfflineNotice();
        }
    }

    protected void showRecomDialog() {
        // Offline it shows the notice. A premium user gets a thank-you alert, and anyone else
        // starts the premium purchase through onPremiumClicked.
        if (!isOnline()) showOfflineNotice();
        else if (AppPrefsUtil.isPremium(getApplicationContext())) {
            final AlertDialog recomDialog = new AlertDialog.Builder(this).create();
            recomDialog.setTitle(StringIds.a4u_premium_thanks_title);
            recomDialog.setMessage(getResources().getString(StringIds.a4u_premium_thanks_message));
            recomDialog.show();
        } else {
            onPremiumClicked();
        }
    }

    protected void showPremiumDialog() {
        // Offline it shows the notice. An ad-free user gets a thank-you alert; otherwise the
        // ad-free purchase starts, but only in ad state 0.
        if (!isOnline()) showOfflineNotice();
        else if (AppPrefsUtil.isAdFree(
            getApplicationContext())) {
            final AlertDialog premiumDialog = new AlertDialog.Builder(this).create();
            premiumDialog.setTitle(StringIds.a4u_premium_thanks_title);
            premiumDialog.setMessage(getResources().getString(StringIds.a4u_premium_thanks_message));
            premiumDialog.show();
        } else {
            if (getAdState() == 0) {
                startAdblockPurchase();
            }
        }
    }

    @Override
    protected void onStart() {
        // Billing sync and the game helper start run before super.onStart. featList is read again
        // after it, and then recommendations sync when enabled and online.
        if (hasFeature(4)) {
            syncBilling();
        }

        if (gameHelper != null) {
            gameHelper.onStart(this);
        }
        musicActive = true;
        if (AppPrefsUtil.isAnalyticsEnabled(this, true)) {
            // The instance is kept only while analytics is enabled; onStop uses it to report a
            // switch-off.
            analytics = Analytics.getInstance(this);
        }
        super.onStart();

        featList = getPrefs().getInt("Feat", defaultFeatures);
        if (shouldShowRecom() && isOnline()) {
            new RecomSync(this).start();
        }
    }

    public GameHelper getGameHelper() {
        // Returns null and logs a warning for activities that do not implement GameHelperListener.
        if (this instanceof GameHelper.GameHelperListener) {
            // Created lazily with gameHelperId. The id must be set before the first call, which
            // initActivityFull does before setupSession.
            if (gameHelper == null) {
                gameHelper = new GameHelper(this, gameHelperId);
                gameHelper.enableDebugLog(gameDebug);
            }
            return this.gameHelper;
        }
        logWarning("This Class is not implementing GameHelperListener the method getGameHelper " +
            "will always return null");
        return null;
    }

    private void pauseAds() {
        // Pauses the banner only when it is the slot's first child; a missing slot throws inside
        // the try, and the exception is printed.
        try {
            final RelativeLayout adParent = findViewById(ViewIds.a4uadview);
            if (adParent.getChildCount() > 0 && adParent.getChildAt(0) instanceof AdView) {
                AdView currentAdView = (AdView) adParent.getChildAt(0);
                currentAdView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        if (hasFeature(4)) {
            // Releases billing on every stop; onStart connects it again through syncBilling.
            stopBilling();
        }

        if (musicActive) {
            AppPrefsUtil.stopSound();
            logDebug("onStop - Sound");
        }

        if (gameHelper != null) {
            SharedPreferences prefs = getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Sign-in state is saved before gameHelper.onStop, for setupSession to read on the
            // next start.
            editor.putBoolean("GooglePlusLoggedIN", gameHelper.isSignedIn());
            editor.apply();
            gameHelper.onStop();
        }
        // Analytics was on at onStart but is off now, so the switch-off is reported once and the
        // instance is dropped.
        if (analytics != null && !AppPrefsUtil.isAnalyticsEnabled(this, true)) {
            analytics.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
            analytics = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        // Sound starts on every focus gain that meets the same conditions as onResume, using the
        // application context.
        if (hasFocus && !AppPrefsUtil.isSoundOff(this) && this instanceof ConfigurableActivity) {
            AppPrefsUtil.startSound(getApplicationContext(),
                ((ConfigurableActivity) this).getSoundConfig());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    protected void stopBilling() {
        if (getAdState() == 0) {
            releaseBilling();
        }
    }

    protected void closeDrawer() {
        if (drawerLayout != null) { drawerLayout.closeDrawer(GravityCompat.START); }
    }

    protected void onCreateWithFlags(Bundle savedInstanceState, int featureMask) {
        // Lets a subclass pass its own feature mask, with game helper id 1.
        initActivity(savedInstanceState, featureMask, 1);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Fills contentContainer instead of the window root, then sets up the ad slot;
        // contentContainer is null before initActivityFull, so calls made earlier fail.
        final ViewGroup contentViewGroup = (ViewGroup) contentContainer;
        // Unlike the View overloads, this clears the children without requesting a layout pass.
        contentViewGroup.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, contentViewGroup, true);
        setupAdView();
    }

    @Override
    public void setContentView(View view) {
        final ViewGroup contentViewGroup = (ViewGroup) contentContainer;
        contentViewGroup.removeAllViews();
        contentViewGroup.addView(view);
        setupAdView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        final ViewGroup contentViewGroup = (ViewGroup) contentContainer;
        contentViewGroup.removeAllViews();
        contentViewGroup.addView(view, params);
        setupAdView();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is called inside initActivityFull. The default mask 1 turns on only the
        // banner slot.
        initActivity(savedInstanceState, 1, 1);
    }

    protected void initActivity(Bundle savedInstanceState, int featureMask, int gameHelperId) {
        // Passes the current defaultFeatures field, which is 0 on first use, so the stored flags
        // default to all off.
        initActivityFull(savedInstanceState, featureMask, gameHelperId, defaultFeatures);
    }

    protected void initActivityFull(Bundle savedInstanceState, int featureMask, int gameHelperId,
                                    int defaultFeatures) {
        super.onCreate(savedInstanceState);
        // Back presses stay ignored until the content is shown.
        backEnabled = false;
        this.featureMask = featureMask;
        this.defaultFeatures = defaultFeatures;
        uiHandler = new Handler();
        // Read here so that isIntroEnabled and shouldLoadReward below see the stored flags.
        featList = getPrefs().getInt("Feat", this.defaultFeatures);

        setGameHelperId(gameHelperId);

        appConfig = AppConfig.getInstance(getApplicationContext());

        // Calls the superclass version to skip the overrides and install the shared layout that
        // holds contentContainer, the ad slot and the drawer.
        super.setContentView(LayoutIds.a4u_activity_app);

        contentContainer = findViewById(ViewIds.flContent);

        // Launched from the launcher: the intro runs before the content is shown
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isIntroEnabled()) {
                if (shouldLoadReward()) {
                    // Reward timeline: at 0 ms the reward view fades in over 300 ms; at 600 ms the
                    // dialog load starts along with session setup and billing sync; at 3000 ms
                    // finishIntro runs; at 3700 ms the content appears and back presses are
                    // allowed.
                    final Animation animation =
                        new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(300L);
                    animation.setFillAfter(true);
                    findViewById(ViewIds.reward).startAnimation(animation);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The loaded dialog is only stored here. The 3000 ms finishIntro
                            // call shows it if it arrived in time; otherwise that call reveals the
                            // content and runs scheduleUpdates.
                            loadReward(false);
                            setupSession();
                            syncBilling();
                        }
                    }, 600L);

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishIntro();
                        }
                    }, 3000L);
                } else {
                    // Without a reward, the end of the open animation schedules the updates, and
                    // session setup runs after 300 ms.
                    final Animation animation = AnimationUtils.loadAnimation(
                        getApplicationContext(), AnimIds.a4u_activity_open_animator);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            scheduleUpdates();
                        }
                    });
                    findViewById(ViewIds.reward).startAnimation(animation);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupSession();
                            syncBilling();
                        }
                    }, 300L);
                }
                // Both intro paths share this timer, which shows the content and allows back
                // presses after 3700 ms.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentContainer.setVisibility(View.VISIBLE);
                        backEnabled = true;
                    }
                }, 3700L);
            } else {
                if (shouldLoadReward()) {
                    // With showWhenReady set, the dialog is shown as soon as it loads. When offline
                    // or premium, loadReward only clears pendingDialog and never reaches
                    // finishIntro, so scheduleUpdates is not scheduled from this branch.
                    loadReward(true);
                } else {
                    // With no reward dialog, the update check waits for onPostResume.
                    pendingUpdateCheck = true;
                }
                contentContainer.setVisibility(View.VISIBLE);
                setupSession();
                backEnabled = true;
            }
        } else {
            // Not launched from the launcher, so there is no intro: content and session come up at
            // once, and updates wait for onPostResume.
            contentContainer.setVisibility(View.VISIBLE);
            setupSession();
            backEnabled = true;
            pendingUpdateCheck = true;
        }
        if (hasFeature(2048)) {
            // Counts each entry into an activity that has bit 2048 set.
            Analytics.getInstance(this).sendEvent("Premium", "Enter", "Entered", 1L);
        }
    }

    /**
     * Before a banner has loaded, a placeholder click opens the store when online or shows the
     * offline dialog. After a load, a click only reacts when offline.
     */
    protected View.OnClickListener createAdClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adLoaded) {
                    if (!AppPrefsUtil.isOnline(getApplicationContext())) {
                        AppPrefsUtil.showOfflineDialog(BaseActivity.this);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getStoreUrl()));
                        startActivity(intent);
                    }
                } else {
                    if (!AppPrefsUtil.isOnline(getApplicationContext())) {
                        musicActive = false;
                        AppPrefsUtil.showOfflineDialog(BaseActivity.this);
                    }
                }
            }
        };
    }

    /**
     * Queries the billing state when online
     */
    protected void syncBilling() {
        // Connecting the helper asks billing for the current purchases; this is skipped when
        // offline or when the ad state is not 0, and does nothing if startBilling never built the
        // helper.
        if (isOnline() && getAdState() == 0) {
            queryBillingPurchases();
        }
    }

    /**
     * Creates new menu adapter each time this method is called. Selected items are passed to
     * {@link #handleMenuAction(int)}.
     */
    protected MenuAdapter createMenuAdapter() {
        return new MenuAdapter(this, createMenuItems()) {
            @Override
            public void onItemClick(final int id) {
                super.onItemClick(id);
                BaseActivity.this.handleMenuAction(id);
            }
        };
    }

    /**
     * Drawer bit 1024 unlocks and fills the drawer; otherwise it is locked closed. The layout must
     * contain the drawer view, because it is used without a null check.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(ViewIds.dlDrawer);
        if (hasFeature(1024)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            final ListView drawerMenu = findViewById(ViewIds.lvMenu);
            // use the footer from the layout, otherwise add the default one to the menu
            footerView = findViewById(ViewIds.llFooterContainer);
            // Prefers the layout's footer container. If there is none and the list has no footer
            // yet, the default footer is inflated and added; otherwise vFooterHolder is used.
            if (footerView == null && drawerMenu.getFooterViewsCount() == 0) {
                footerView = getLayoutInflater()
                    .inflate(LayoutIds.a4u_drawer_footer_view, drawerMenu, false);
                drawerMenu.addFooterView(footerView);
            } else if (footerView == null) {
                footerView = findViewById(ViewIds.vFooterHolder);
            }

            if (footerView != null) {
                // The developer link is bound only when a footer was found.
                final View developer =
                    findViewById(ViewIds.fl_footer_container);
                if (developer != null) {
                    developer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDeveloper();
                        }
                    });
                }
            }

            // The header is inflated once per activity and added only to a list that has no header
            // yet.
            if (headerHolder == null) {
                View headerView = getLayoutInflater().inflate(LayoutIds.a4u_drawer_header,
                    drawerMenu, false);
                if (headerView != null) {
                    headerHolder = new DrawerHeaderViews();
                    headerHolder.container =
                        headerView.findViewById(ViewIds.vHeaderHolder);
                    headerHolder.title =
                        headerView.findViewById(ViewIds.tvHeaderTitle);
                    headerHolder.icon =
                        headerView.findViewById(ViewIds.ivHeaderLogo);
                }
                if (drawerMenu.getHeaderViewsCount() == 0) {
                    drawerMenu
                        .addHeaderView(headerView);
                }
            }
            // Returning null from createHeaderInfo leaves the inflated header as it is.
            final DrawerHeaderInfo headerInfo = createHeaderInfo();
            if (headerInfo != null) {
                applyHeaderInfo(headerInfo);
            }
            menuAdapter = createMenuAdapter();
            drawerMenu.setAdapter(menuAdapter);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void applyHeaderInfo(final DrawerHeaderInfo info) {
        // Needs headerHolder from setupDrawer. A title size of -1 keeps the layout's size, and any
        // other value is applied in pixels.
        headerHolder.container.setBackgroundColor(info.getBackgroundColor());
        headerHolder.title.setText(info.getTitle());
        headerHolder.title.setTextColor(info.getTitleColor());
        headerHolder.icon.setImageDrawable(info.getIcon());
        if (info.getTitleSize() != -1) {
            headerHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTitleSize());
        }
    }

    /**
     * Returns displayable info about drawer header.
     */
    protected DrawerHeaderInfo createHeaderInfo() {
        return new DrawerHeaderInfo.DrawerHeaderBuilder(this, DrawableIds.a4u_drawer_header_logo,
            StringIds.a4u_app_name)
            .build();
    }

    /**
     * Handles the drawer actions: 1100 remove ads, 1200 more apps, 1300 rate.
     */
    protected void handleMenuAction(int action) {
        // Every id, including ones not listed here, ends by closing the drawer.
        switch (action) {
            case 1100:
                showPremiumDialog();
                break;
            case 1200:
                openStoreLink();
                break;
            case 1300:
                openRateLink();
                break;
        }
        closeDrawer();
    }

    protected AdRequest buildAdRequest() {
        // The default request has no extras; subclasses can override it.
        return new AdRequest.Builder().build();
    }

    protected MenuItem2 createMenuItem(int drawableResourceId, int titleResourceId) {
        return createMenuItemFull(drawableResourceId, titleResourceId, false);
    }

    protected MenuItem2 createMenuItemFull(int drawableResourceId, int titleResourceId,
                                           boolean highlighted) {
        // The highlighted flag is passed to the builder as its premium setting; the main menu
        // entry is the only highlighted one.
        return new MenuItem2.MenuItemBuilder(this, drawableResourceId, titleResourceId)
            .setPremium(highlighted).build();
    }

    protected void showLoadingOverlay() {

        // Does nothing while an overlay is showing; otherwise it shows a full-screen, transparent,
        // non-cancelable dialog that only dismissLoading removes.
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
            return;
        }

        fullscreenDialog =
            new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        fullscreenDialog.getWindow().setBackgroundDrawable(
            new ColorDrawable(android.graphics.Color.TRANSPARENT));
        fullscreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullscreenDialog.setCancelable(false);
        fullscreenDialog.setContentView(LayoutIds.a4u_dialog_save_layout);

        fullscreenDialog.show();

    }

    protected void dismissLoading() {
        // Any exception from dismiss is ignored, and the field is cleared so the next
        // showLoadingOverlay builds a new dialog.
        if (fullscreenDialog != null) {
            if (fullscreenDialog.isShowing()) {
                try {
                    fullscreenDialog.dismiss();
                } catch (Exception e) {
                }
            }
            fullscreenDialog = null;
        }
    }

    /**
     * Handles the actions registered in setupSession: two of them finish the activity, BUY_ADBLOCK
     * starts the ad-free flow, the config update reloads featList, and the rate and share actions
     * call their hooks; any other action is ignored. It is registered without a handler, so
     * onReceive runs on the main thread and may touch views.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals("com.rennenia.applib.activity.AlertActivity.A4UCLOSING")) {
                finish();
            } else if (action.equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK")) {
                showPremiumDialog();
            } else if (action.equals("RATE_US_CLICKED")) {
                onRateClicked();
            } else if (action.equals("a4u_config_updated")) {
                // Reload the remote feature flags
                featList = getPrefs().getInt("Feat", defaultFeatures);
            } else if (action.equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST")) {
                finish();
            } else if (action.equals("SHARE_SELECTED")) {
                onShareSelected();
            }
        }
    }
}
