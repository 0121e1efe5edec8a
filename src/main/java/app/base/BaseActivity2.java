/*
 * Base activity that wraps a subclass's screen in a shared layout with a splash, a side drawer,
 * banner and interstitial ads, consent handling, billing and sound. A subclass calls initActivity
 * or initActivityWithFeatures from onCreate, then setContentView, which inflates into
 * contentContainer and reruns setupAdsForLaunch. Two bit sets steer behaviour: featureFlags, given
 * by the subclass and tested with hasFeature, and featureMask, read from the "Feat" preference and
 * reread in onStart and on a config broadcast. ActivityConsentListener writes the package-private
 * consent fields. Billing callbacks switch to the UI thread, store ad-free, premium or promo
 * state, then refresh the banner.
 */
package app.base;

import ads.consent.AppLib;
import ads.consent.BannerConsentController;
import ads.consent.Purchase;
import adsupport.AdConfigKey;
import adsupport.BackgroundTask;
import billing.BillingHelper;
import common.Analytics;
import common.AppConfig;
import common.AppPrefsUtil;
import common.ProductIds;
import dialogs.ExitDialog;
import gameservices.GameHelper;
import recom.RecomSync;
import resources.AnimIds;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import sidemenu.DrawerHeaderInfo;
import sidemenu.DrawerHeaderViews;
import sidemenu.MenuAdapter;
import sidemenu.MenuItem2;
import splash.DialogLoaderTask;
import splash.DialogResult;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.PinkiePie;
import com.rennenia.applib.recom.RecomUpdater;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;

public class BaseActivity2 extends AppCompatActivity {

    /**
     * Set by the banner AdView's load and failure callbacks; the placeholder click listener uses
     * it to choose between opening the rate link and only checking connectivity.
     */
    private boolean adLoaded;
    private ImageView adBannerImage;
    private Analytics analytics;
    /**
     * Only hideAdPlaceholder sets this, and nothing in this class clears it; while it is true,
     * refreshBanner empties the banner container instead of adding an AdView.
     */
    private boolean bannerHidden;
    protected boolean debugMode;
    private Handler handler;
    private AppConfig appConfig;
    /**
     * Bits read from the "Feat" preference, separate from featureFlags and tested with explicit
     * masks: 1 in isRecomEnabled, 2 in shouldShowAds, 4 in isAdsAllowedDuringSplash, 8 in
     * isBannerFeature and 0x40 in isFullscreenFeature.
     */
    private int featureMask;
    /**
     * Fallback for "Feat" when the preference is absent; it stays 0 until initActivityWithFeatures
     * stores its argument, so initActivity passes 0 on its first call.
     */
    private int defaultFeatureMask;
    protected View contentContainer;
    private AdListener adListener;
    /**
     * Package-private so ActivityConsentListener can reach it. It stays null until initConsent,
     * and each initConsent call replaces it with a new controller.
     */
    BannerConsentController adsManager;
    private BannerConsentController.ConsentListener consentListener;
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Time of the back press that last showed the press-again toast; starting at 0 means the first
     * press always falls outside the 2000 ms window.
     */
    private long lastBackTime;
    private DrawerLayout drawerLayout;
    private View menuFooter;
    private MenuAdapter menuAdapter;
    private DrawerHeaderViews drawerHeader;
    private ImageView sideMenuImage;
    private BillingHelper billingHelper;
    private ProgressDialog progressDialog;
    /**
     * Registered in setupSession and unregistered in onDestroy when set.
     */
    private ActionReceiver alertReceiver;
    protected GameHelper gameHelper;
    /**
     * Full-screen loader built by showLoader; dismissLoader nulls it so the next showLoader builds
     * a new one.
     */
    private Dialog loaderDialog;
    private SharedPreferences prefs;
    private AdListener interstitialListener;
    private InterstitialAd interstitialAd;
    /**
     * Window in ms within which wrapListener accepts load results; loadAd overwrites it with its
     * timeout argument, and the AdConfigKey fallbacks copy its current value.
     */
    private long adTimeout = 10000L;
    /**
     * Stamped by loadAd just before the load is posted; wrapListener measures elapsed time against
     * it.
     */
    private long adRequestTime = 0L;
    /**
     * While true, onPause, onStop and onDestroy stop the sound. Paths that open another screen or
     * an offline dialog clear it, so the pause they cause skips stopping the sound; onStart,
     * onRestart and onResume set it back.
     */
    protected boolean soundOn = true;
    /**
     * Cleared at the start of initActivityWithFeatures and set once the content is shown;
     * onBackPressed ignores presses while it is false.
     */
    protected boolean ready = true;
    /**
     * Mirrors window focus; onResume only starts sound while the window has focus.
     */
    protected boolean focused = true;
    /**
     * When true, the next onPostResume clears it and calls scheduleUpdates once.
     */
    protected boolean pendingSplash = false;
    /**
     * Cleared by loadAd and set by wrapListener on a load or an in-window failure; loadAd's
     * timeout runnable reports a failure only while it is still false.
     */
    protected boolean adLoadedFlag = false;
    /**
     * Contains feature flags set from the activity for initialization.
     */
    private int featureFlags = 1;
    /**
     * Set by ActivityConsentListener when consent allows ads at once; the first onStart under bit
     * 4096 finishes consent if it is set.
     */
    boolean consentDialogFinishedDelayed = false;
    /**
     * Set at the end of the first onStart under bit 4096; while it is false,
     * ActivityConsentListener leaves the readiness call to that onStart.
     */
    boolean onCreateFinished = false;
    /**
     * True while the consent controller's own banner has been started after an AdView failure;
     * ActivityConsentListener starts and shows it again on each consent update.
     */
    boolean exaAdsActive = false;
    /**
     * Set when the user declines in the consent flow, and cleared when onResume reshows the form
     * or the banner is closed.
     */
    boolean consentFormPending = false;
    /**
     * Set once onAdReady has been called for the consent flow; ActivityConsentListener's safety
     * step checks it to avoid a second call.
     */
    public boolean consentDialogFinished = false;
    private boolean startupPending = false;
    /**
     * Dialog delivered by DialogLoaderTask and held until dismissSplash shows it; null when
     * offline, ad-free or already shown.
     */
    private DialogResult pendingDialog = null;
    protected boolean formShownFlag = false;
    /**
     * Default variant of GameHelper
     */
    protected int gameVariant = 1;

    /**
     * Registration with AppLib runs at construction, before onCreate and before appConfig or any
     * view is set.
     */
    public BaseActivity2() {
        AppLib.register(this);
    }

    /**
     * Starts DialogLoaderTask only when online and not ad-free. With showWhenReady true the dialog
     * goes through dismissSplash as soon as it loads; with false it is only stored, and the later
     * scheduled dismissSplash call shows it if it has arrived by then.
     */
    private void loadSplashAd(boolean showWhenReady) {
        if (isOnline() && !isAdFree()) {
            new DialogLoaderTask(this, showWhenReady) {
                @Override
                public void onLoaded(DialogResult dialog, boolean show) {
                    BaseActivity2.this.pendingDialog = dialog;
                    if (show) {
                        BaseActivity2.this.dismissSplash();
                    }
                }
            }.execute(new Void[0]);
        } else {
            // With no dialog, dismissSplash takes the plain branch that reveals the content.
            pendingDialog = null;
        }
    }

    protected static void logWarning(String msg) {
        Log.w("Applib BaseActivity ", "AppLib Warning: " + msg);
    }

    /**
     * The timestamp is written with commit, which returns after the write, before the service
     * starts, so isRecomDue measures the next interval from this request.
     */
    private void sendRecomRequest() {
        prefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        startService(new Intent(this, RecomUpdater.class));
    }

    private void loadInterstitial(String id, AdListener listener) {
        loadInterstitialWithTimeout(id, listener, 100L);
    }

    /**
     * The caller's listener is wrapped by wrapListener and stored in interstitialListener, which
     * the full-screen callbacks of a loaded ad and the load-failure path report to; timeoutMs
     * becomes the wrapper's show delay, 100 ms through loadInterstitial. A later call replaces
     * interstitialListener, so callbacks from an earlier ad reach the newest wrapper.
     */
    private void loadInterstitialWithTimeout(String adUnit, AdListener extraListener, long timeoutMs) {
        createDefaultAdRequest();
        interstitialListener = wrapListener(extraListener, timeoutMs);
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interAd) {
                PinkiePie.DianePie();
                // Stored so the wrapper's delayed show step finds it non-null.
                interstitialAd = interAd;
                interAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        interstitialListener.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        interstitialListener.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A show failure becomes a LoadAdError with the same code, message, domain
                        // and cause, so listeners handle both kinds of failure through
                        // onAdFailedToLoad.
                        interstitialListener.onAdFailedToLoad(new LoadAdError(adError.getCode(), adError.getMessage(), adError.getDomain(), adError.getCause(), null));
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        interstitialListener.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        interstitialListener.onAdOpened();
                    }
                });
                PinkiePie.DianePie();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialListener.onAdFailedToLoad(loadAdError);
            }
        };
        PinkiePie.DianePie();
    }

    private long getRecomTimeout() {
        // Default of 86400000 ms, that is 24 hours, when "AutoRecomTimeout" is unset.
        return prefs().getLong("AutoRecomTimeout", 86400000L);
    }

    /**
     * Only the child at index 0 is paused, and only when it is an AdView; any exception, such as
     * from a missing container, is printed and ignored.
     */
    private void pauseBannerAd() {
        try {
            ViewGroup layout = findViewById(ViewIds.bannerContainer);
            if (layout.getChildCount() > 0 && (layout.getChildAt(0) instanceof AdView)) {
                ((AdView) layout.getChildAt(0)).pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAdblockPurchase() {
        if (billingHelper != null) {
            billingHelper.prepare();
            billingHelper.purchase(this);
        }
    }

    /**
     * Needs drawerHeader, which initDrawer builds. A title size of -1 keeps the layout's size;
     * other values are applied in pixels.
     */
    private void applyDrawerHeader(DrawerHeaderInfo info) {
        drawerHeader.container.setBackgroundColor(info.getBackgroundColor());
        drawerHeader.title.setText(info.getTitle());
        drawerHeader.title.setTextColor(info.getTitleColor());
        drawerHeader.icon.setImageDrawable(info.getIcon());
        if (info.getTitleSize() != -1) {
            drawerHeader.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTitleSize());
        }
        Log.d("AppLib230", "Set side menu header contentt");
        drawerHeader.container.invalidate();
    }

    /**
     * Each callback runs its work through runOnUiThread, so dialogs and views are touched on the
     * UI thread whatever thread the helper calls from.
     */
    private void initBillingHelper() {
        this.billingHelper = new BillingHelper.BillingBuilder(this, getProductIds()).setListener(new BillingHelper.BillingListener() {
            @Override
            public void onSetupFinished(final boolean success) {
                BaseActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // progressDialog is null when setup finishes without a purchase request
                        // having created it.
                        if (BaseActivity2.this.progressDialog != null) {
                            BaseActivity2.this.progressDialog.dismiss();
                        }
                        if (!success) {
                            new AlertDialog.Builder(BaseActivity2.this).setMessage(StringIds.billingUnavailable).setPositiveButton("OK", null).create().show();
                        }
                    }
                });
            }

            @Override
            public void onProductStateChanged(final String id, final boolean active) {
                BaseActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preference is written before refreshBanner, so isAdFree and the
                        // premium checks read the new state; on deactivation the unlock hook is
                        // skipped. An id matching none of the three products is ignored.
                        if (id.equals(BaseActivity2.this.getProductIds().getAdFreeId())) {
                            AppPrefsUtil.setAdFree(BaseActivity2.this.getApplicationContext(), active);
                            BaseActivity2.this.refreshBanner();
                            if (!active) return;
                            BaseActivity2.this.onPremiumRestored();
                        } else if (id.equals(BaseActivity2.this.getProductIds().getPremiumId())) {
                            AppPrefsUtil.setPremium(BaseActivity2.this.getApplicationContext(), active);
                            BaseActivity2.this.refreshBanner();
                            if (!active) return;
                            BaseActivity2.this.onPremiumUnlocked();
                            // Bit 2048 gates analytics events here and on entry in
                            // initActivityWithFeatures.
                            if (BaseActivity2.this.hasFeature(2048)) {
                                Analytics.getInstance(BaseActivity2.this).sendEvent("Premium", "PAID", "purchased", 1L);
                            }
                        } else if (id.equals(BaseActivity2.this.getProductIds().getPromoId())) {
                            AppPrefsUtil.setPromo(BaseActivity2.this.getApplicationContext(), active);
                            BaseActivity2.this.refreshBanner();
                            if (!active) return;
                            BaseActivity2.this.onPromoUnlocked();
                            if (BaseActivity2.this.hasFeature(2048)) {
                                Analytics.getInstance(BaseActivity2.this).sendEvent("Premium", "PAID_PROMO", "purchased", 1L);
                            }
                        }
                    }
                });
            }

            @Override
            public void onPurchaseCompleted(final Purchase mPurchase) {
                BaseActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Routed by product id to the purchase hooks, which are empty here for
                        // subclasses to override.
                        if (mPurchase.getProductId().equals(BaseActivity2.this.getProductIds().getAdFreeId())) {
                            BaseActivity2.this.onAdFreePurchase(mPurchase);
                        } else if (mPurchase.getProductId().equals(BaseActivity2.this.getProductIds().getPremiumId())) {
                            BaseActivity2.this.onPremiumPurchase(mPurchase);
                        } else if (mPurchase.getProductId().equals(BaseActivity2.this.getProductIds().getPromoId())) {
                            BaseActivity2.this.onPromoPurchase(mPurchase);
                        }
                    }
                });
            }

            @Override
            public void onPurchaseRequested() {
                BaseActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new non-cancelable dialog is created on each request; when offline it
                        // is cancelled at once and the offline dialog shown instead of connecting.
                        BaseActivity2.this.progressDialog = new ProgressDialog(BaseActivity2.this);
                        BaseActivity2.this.progressDialog.setMessage(BaseActivity2.this.getString(StringIds.pleaseWait));
                        BaseActivity2.this.progressDialog.setIndeterminate(false);
                        BaseActivity2.this.progressDialog.setCancelable(false);
                        BaseActivity2.this.progressDialog.show();
                        if (BaseActivity2.this.isOnline()) {
                            BaseActivity2.this.billingHelper.connect();
                        } else {
                            BaseActivity2.this.progressDialog.cancel();
                            BaseActivity2.this.showOfflineMessage();
                        }
                    }
                });
            }
        }).build();
    }

    private boolean isRecomDue() {
        // Example: with the default 86400000 ms and no stored time (0), the difference is the
        // current epoch time, so the first check after enabling is always due.
        return isRecomEnabled() && System.currentTimeMillis() - prefs().getLong("LAST_RECOM_GENERATION", 0L) > getRecomTimeout();
    }

    /**
     * Builds a new AdView for the unit id and attaches a listener that forwards events to
     * adListener when set and switches between the AdView, the placeholder image and the consent
     * controller's banner; the view is then swapped into the container and an ad request built.
     */
    private void addBannerAd(RelativeLayout bannerContainer, String adUnitId) {
        BaseAdView bannerView = new AdView(this);
        bannerView.setAdUnitId(adUnitId);
        bannerView.setAdSize(getAdSize());
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // On failure the container is hidden first; the branches below decide whether the
                // consent controller's banner takes its place.
                adLoaded = false;
                logWarning("FAILED TO LOAD ADS: " + adError.getCode());
                if (adBannerImage != null && !isAdBannerHidden()) {
                    adBannerImage.setVisibility(View.VISIBLE);
                }
                super.onAdFailedToLoad(adError);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(adError);
                }
                View bannercontainer = findViewById(ViewIds.bannerContainer);
                if (bannercontainer != null) {
                    bannercontainer.setVisibility(View.GONE);
                }
                // Without consent modes 4096 and 8192, only bit 16384 starts the controller
                // banner. With either mode, error code 3 (the SDK's no-fill code) plus refused ads
                // consent starts it, kept hidden until consent finishes; any other error hides it
                // and clears exaAdsActive.
                if (!hasFeature(4096) && !hasFeature(8192)) {
                    if (hasFeature(16384)) {
                        if (bannercontainer != null) {
                            bannercontainer.setVisibility(View.VISIBLE);
                        }
                        adsManager.startBanner(BaseActivity2.this, getAdType());
                        exaAdsActive = true;
                        Log.d("Applib 268", "setupExaAds");
                    }
                } else if (adError.getCode() == 3 && adsManager.hasRefusedAdsConsent()) {
                    adsManager.startBanner(BaseActivity2.this, getAdType());
                    exaAdsActive = true;
                    if (bannercontainer != null) {
                        bannercontainer.setVisibility(View.VISIBLE);
                    }
                    if (!adsManager.isConsentFinished()) {
                        adsManager.setBannerVisibility(View.GONE);
                    }
                    Log.d("Applib 268", "setupExaAds");
                } else {
                    adsManager.hideBanner(getAdType());
                    exaAdsActive = false;
                    Log.d("Applib 268", "disableExaAds");
                }
            }

            @Override
            public void onAdImpression() {
                if (adListener != null) {
                    adListener.onAdImpression();
                }
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // A loaded AdView replaces the placeholder, and under any consent mode the
                // controller banner is hidden so only one banner shows.
                adLoaded = true;
                if (adBannerImage != null) {
                    adBannerImage.setVisibility(View.GONE);
                }
                PinkiePie.DianePie();
                if (adListener != null) {
                    PinkiePie.DianePie();
                }
                View bannercontainer = findViewById(ViewIds.bannerContainer);
                if (bannercontainer != null) {
                    bannercontainer.setVisibility(View.VISIBLE);
                }
                if (hasFeature(4096) || hasFeature(8192) || hasFeature(16384)) {
                    adsManager.hideBanner(getAdType());
                }
            }

            @Override
            public void onAdOpened() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
                super.onAdOpened();
            }
        });

        // AdView children met by this scan are removed before the new view is added; children of
        // other types stay.
        for (int i = 0; i < bannerContainer.getChildCount(); i++) {
            if (bannerContainer.getChildAt(i) instanceof AdView) {
                bannerContainer.removeView(bannerContainer.getChildAt(i));
            }
        }
        bannerContainer.addView(bannerView);

        try {
            createAdRequest();
            PinkiePie.DianePie();
        } catch (Exception e) {
        }
    }

    /**
     * Two paths: a waiting dialog is shown on top and the splash is hidden only when that dialog
     * is dismissed, or, with no dialog or when ad-free, the content is revealed and the splash
     * hidden at once. Both lead to scheduleUpdates, the first only from the dismiss listener and
     * only if the splash view exists.
     */
    private void dismissSplash() {
        if (pendingDialog != null && !isAdFree()) {
            pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    View splash = findViewById(ViewIds.splashImage);
                    if (splash != null) {
                        splash.clearAnimation();
                        splash.setVisibility(View.GONE);
                        scheduleUpdates();
                    }
                }
            });
            // The dialog is not shown while the activity is finishing, and pendingDialog then
            // stays set.
            if (!isFinishing()) {
                pendingDialog.show();
                pendingDialog = null;
            }
            // The splash animation is stopped and its drawable released while the dialog covers
            // it.
            View view = findViewById(ViewIds.splashImage);
            if (view != null) {
                view.clearAnimation();
                ((ImageView) view).setImageDrawable(null);
            }
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            View view = findViewById(ViewIds.splashImage);
            if (view != null) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
            scheduleUpdates();
        }
    }

    /**
     * Runs once per initActivityWithFeatures path, delayed in the banner splash branches. Order:
     * sound config, game helper, billing when bit 4 is set, the broadcast receiver, then the
     * drawer.
     */
    private void setupSession() {
        if (this instanceof ConfigurableActivity) {
            AppPrefsUtil.setSoundConfig(((ConfigurableActivity) this).getSoundConfig());
        }
        soundOn = true;
        if (this instanceof GameHelper.GameHelperListener) {
            if (this.gameHelper == null) {
                // getGameHelper fills this.gameHelper as a side effect; its return value is not
                // needed here.
                getGameHelper();
            }
            // Connect-on-start follows the sign-in state that onStop saved, false on first run.
            this.gameHelper.setConnectOnStart(getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE).getBoolean("GooglePlusLoggedIN", false));
            this.gameHelper.setup((GameHelper.GameHelperListener) this);
        }
        if (hasFeature(4)) {
            initBilling();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        filter.addAction("SHARE_SELECTED");
        filter.addAction("RATE_US_CLICKED");
        filter.addAction("a4u_config_updated");
        // Unregistered in onDestroy; ActionReceiver handles these actions. From Android 13 on, only
        // this app may send them.
        alertReceiver = new ActionReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(alertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alertReceiver, filter);
        }
        initDrawer();
    }

    /**
     * Needs flag 32 plus featureMask bit 2 and no ad-free status; onBackPressed then asks before
     * leaving.
     */
    private boolean shouldConfirmExit() {
        return hasFeature(32) && shouldShowAds();
    }

    private void startBilling() {
        if (billingHelper != null) {
            billingHelper.connect();
        }
    }

    private void stopBilling() {
        if (billingHelper != null) {
            billingHelper.disconnect();
        }
    }

    private boolean isAdsAllowedDuringSplash() {
        // Example: a mask of 6 (binary 110) passes when not ad-free, a mask of 2 fails.
        return (featureMask & 4) == 4 && !isAdFree();
    }

    /**
     * After 500 ms, runs the update check and the recommendation request. The update needs bit 64,
     * an ad state below 2, network, and more than "UpdateDelay" ms (default 8640000, 2.4 hours)
     * since "a4uUptime"; the time is stored after triggerUpdate is called, whether or not it
     * started a task.
     */
    private void scheduleUpdates() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasFeature(64) && getAdState() < 2) {
                    long last = AppPrefsUtil.getPreferences(BaseActivity2.this).getLong("a4uUptime", 0L);
                    if (System.currentTimeMillis() - last > prefs().getLong("UpdateDelay", 8640000L) && isOnline()) {
                        triggerUpdate();
                        SharedPreferences.Editor ed = AppPrefsUtil.getPreferences(BaseActivity2.this).edit();
                        ed.putLong("a4uUptime", System.currentTimeMillis());
                        ed.apply();
                    }
                }
                // isRecomDue repeats the isRecomEnabled check, so the request needs flag 128, mask
                // bit 1, network and an expired interval.
                if (isRecomEnabled() && isOnline() && isRecomDue()) {
                    sendRecomRequest();
                }
            }
        }, 500L);
    }

    private boolean isSplashEnabled() {
        // Needs flag 512 as well as the splash ads allowance from featureMask.
        return hasFeature(512) && isAdsAllowedDuringSplash();
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected boolean hasFeature(int feature) {
        // All bits of the argument must be set. Example: featureFlags 5 (1|4) gives true for 1, 4
        // and 5, and false for 4096 and for 6.
        return (featureFlags & feature) == feature;
    }

    /**
     * Wraps a caller's listener with a time window: results count only while less than adTimeout
     * ms have passed since adRequestTime. Closing and in-window failures call dismissLoader, and
     * in-window results set adLoadedFlag so loadAd's timeout runnable stays silent.
     */
    protected AdListener wrapListener(final AdListener listener, final long showDelay) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoadedFlag = true;
                // Example: adTimeout 10000 and a load 4000 ms after the request passes; at 12000
                // ms the load is routed to this wrapper's onAdFailedToLoad with code 7864, whose
                // own time check then drops it, so neither the caller nor dismissLoader hears of
                // it from here.
                if (System.currentTimeMillis() - adRequestTime < adTimeout) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (interstitialAd != null) {
                                PinkiePie.DianePie();
                            }
                        }
                    }, showDelay);
                    if (listener != null) {
                        PinkiePie.DianePie();
                    }
                } else {
                    Log.w("Ads Failed", "timeout: " + adTimeout);
                    onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.example.applib", null, null));
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                logWarning("Interstitial Closed");
                if (listener != null) {
                    listener.onAdClosed();
                }
                dismissLoader();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (System.currentTimeMillis() - adRequestTime < adTimeout) {
                    // Setting the flag here keeps loadAd's timeout runnable from reporting a
                    // second failure to the same listener.
                    adLoadedFlag = true;
                    logWarning("Interstitial Failed To Load ErrocCode:" + adError.getCode());
                    if (listener != null) {
                        listener.onAdFailedToLoad(adError);
                    }
                    dismissLoader();
                    // With a consent mode on and ads consent refused, an ExitDialog is shown whose
                    // confirm action does nothing.
                    if ((hasFeature(4096) || hasFeature(8192) || hasFeature(16384)) && adsManager != null
                            && adsManager.hasRefusedAdsConsent()) {
                        new ExitDialog(BaseActivity2.this) {
                            @Override
                            public void onConfirm() {
                            }
                        }.show();
                    }
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (listener != null) {
                    listener.onAdImpression();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        };
    }

    protected boolean isOnline() {
        return AppPrefsUtil.isOnline(getApplicationContext());
    }

    /**
     * createAdRequest and createDefaultAdRequest both delegate to buildAdRequest, so overriding
     * buildAdRequest changes both, while each can still be overridden alone.
     */
    protected AdRequest createAdRequest() {
        return buildAdRequest();
    }

    protected final boolean isFullscreenFeature() {
        // Needs flag 16 and featureMask bit 0x40 (64).
        return hasFeature(16) && (featureMask & 0x40) == 64;
    }

    protected AdRequest createDefaultAdRequest() {
        return buildAdRequest();
    }

    protected final boolean isBannerFeature() {
        // Needs flag 256 and featureMask bit 8; initActivityWithFeatures uses it to pick the timed
        // splash path at launch.
        return hasFeature(256) && (featureMask & 8) == 8;
    }

    protected MenuItem2 createMenuItem(int icon, int menuNameTextId) {
        return createMenuItemWithFlag(icon, menuNameTextId, false);
    }

    protected MenuItem2 createMenuItemWithFlag(int icon, int menuNameTextId, boolean premium) {
        // createMenuItem passes false for premium.
        return new MenuItem2.MenuItemBuilder(this, icon, menuNameTextId).setPremium(premium).build();
    }

    protected void logDebug(String msg) {
        if (debugMode) {
            Log.d("Applib BaseActivity ", msg);
        }
    }

    protected AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    protected MenuAdapter createMenuAdapter() {
        // Item clicks run the adapter's own handling first, then handleMenuAction, which closes
        // the drawer.
        return new MenuAdapter(this, createMenuItems()) {
            @Override
            public void onItemClick(int id) {
                super.onItemClick(id);
                handleMenuAction(id);
            }
        };
    }

    protected void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    protected void addFeature(int feature) {
        // Bits can only be added. initActivityWithFeatures overwrites featureFlags, so bits added
        // before it runs are lost.
        featureFlags = feature | featureFlags;
    }

    protected void onPromoPurchase(Purchase purchase) {
    }

    protected void openRateLink() {
        // onRatingDone runs only after the store activity has started; if no activity handles the
        // link a toast is shown instead.
        if (isOnline()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.rateUrl))));
                onRatingDone();
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, StringIds.marketNotFound, Toast.LENGTH_LONG).show();
            }
        } else {
            soundOn = false;
            showOfflineMessage();
        }
    }

    protected void onPremiumPurchase(Purchase purchase) {
    }

    protected void onAdFreePurchase(Purchase purchase) {
    }

    protected AdSize getAdSize() {
        return AdSize.SMART_BANNER;
    }

    public int getSideMenuIcon() {
        // appConfig is set in initActivityWithFeatures; until then this and the similar getters
        // below return their built-in fallbacks.
        return this.appConfig == null ? DrawableIds.sideMenuIcon : this.appConfig.getSideMenuIcon();
    }

    protected String getPrivacyLink() {
        return this.appConfig == null ? "nolink" : this.appConfig.getPrivacyLink();
    }

    protected void onBuyAdBlockMenu() {
        onBuyAdBlock();
    }

    protected byte getAdState() {
        // 0 without a config. Billing only starts, connects and purchases while this is 0, and
        // scheduleUpdates only triggers updates below 2.
        return this.appConfig == null ? (byte) 0 : this.appConfig.getAdState();
    }

    /**
     * Called once the consent flow allows ads to be requested.
     */
    protected void onAdReady() {
    }

    public String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        // A labelRes of 0 means the label is a literal string in nonLocalizedLabel rather than a
        // resource.
        int labelRes = applicationInfo.labelRes;
        return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(labelRes);
    }

    protected void onConsentShown() {
    }

    protected void onConsentUpdated() {
    }

    protected AdConfigKey getAdSettings() {
        if (this.appConfig == null) {
            // Fallback key with provider "AM", so refreshBanner still adds an AdView; the timeout
            // copies adTimeout at call time.
            return new AdConfigKey("AM", "BN", "0", this.adTimeout);
        }
        return this.appConfig.getBannerSettings();
    }

    protected void onConsentDismissed() {
    }

    protected int getBannerPlaceholderRes() {
        return this.appConfig == null ? DrawableIds.bannerPlaceholder : this.appConfig.getBannerPlaceholder();
    }

    protected void onConsentFormReshown() {
    }

    protected BannerConsentController.BannerType getAdType() {
        return BannerConsentController.BannerType.BANNER_ROTATING;
    }

    protected void initActivity(Bundle bundle, int features, int layout) {
        // Uses the current defaultFeatureMask, 0 on the first call, as the fallback for "Feat".
        initActivityWithFeatures(bundle, features, layout, defaultFeatureMask);
    }

    public ProductIds getProductIds() {
        // No fallback: appConfig must be set, so initActivityWithFeatures must have run first.
        return appConfig.getProductIds();
    }

    protected void initActivityWithFeatures(Bundle bundle, int features, int layout, int featureMask) {
        // super.onCreate is called here, not in onCreate, so a subclass's onCreate must pass
        // through this method before it touches views.
        super.onCreate(bundle);
        ready = false;
        this.featureFlags = features;
        defaultFeatureMask = featureMask;
        handler = new Handler();
        // Read after defaultFeatureMask is stored so that value serves as the fallback.
        this.featureMask = prefs().getInt("Feat", defaultFeatureMask);
        setLayoutId(layout);
        // appConfig is needed before setupSession and the getters it calls run.
        appConfig = AppConfig.getInstance(getApplicationContext());
        // The activity's own layout is inflated into the content container later
        super.setContentView(LayoutIds.baseLayout);
        contentContainer = findViewById(ViewIds.content);
        // Launcher starts get the splash paths; other starts show the content at once and set
        // pendingSplash so onPostResume schedules the updates.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            // With the banner feature the timings are fixed: an enabled splash fades the logo in
            // over 300 ms, at 600 ms loads the splash dialog without showing it and sets up the
            // session, and at 3000 ms calls dismissSplash; otherwise the splash fade runs,
            // scheduleUpdates follows when it ends and the session starts at 300 ms.
            if (isBannerFeature()) {
                if (isSplashEnabled()) {
                    Animation logoAnim = new AlphaAnimation(0.0f, 1.0f);
                    logoAnim.setDuration(300L);
                    logoAnim.setFillAfter(true);
                    findViewById(ViewIds.splashImage).startAnimation(logoAnim);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadSplashAd(false);
                            setupSession();
                            startBillingSession();
                        }
                    }, 600L);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissSplash();
                        }
                    }, 3000L);
                } else {
                    AnimationSet hideSplashAnim = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), AnimIds.splashFade);
                    hideSplashAnim.setAnimationListener(new Animation.AnimationListener() {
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
                    findViewById(ViewIds.splashImage).startAnimation(hideSplashAnim);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupSession();
                            startBillingSession();
                        }
                    }, 300L);
                }
                // In both banner branches the content is revealed and back presses accepted at
                // 3700 ms, after the 3000 ms dismissSplash call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentContainer.setVisibility(View.VISIBLE);
                        ready = true;
                    }
                }, 3700L);
            } else {
                // Without the banner feature, an enabled splash dialog is shown as soon as it
                // loads; otherwise pendingSplash defers scheduleUpdates to onPostResume.
                if (isSplashEnabled()) {
                    loadSplashAd(true);
                } else {
                    pendingSplash = true;
                }
                contentContainer.setVisibility(View.VISIBLE);
                setupSession();
                ready = true;
            }
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            setupSession();
            ready = true;
            pendingSplash = true;
        }
        if (hasFeature(2048)) {
            Analytics.getInstance(this).sendEvent("Premium", "Enter", "Entered", 1L);
        }
    }

    protected ConsentDebugSettings getConsentDebugSettings() {
        return null;
    }

    /**
     * Click handler for the banner placeholder. Without a loaded ad it shows the offline dialog
     * or, when online, opens the rate link; with an ad loaded it only reacts when offline, and
     * then clears soundOn so the following pause skips stopping the sound.
     */
    protected View.OnClickListener createBannerClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adLoaded) {
                    if (!AppPrefsUtil.isOnline(getApplicationContext())) {
                        AppPrefsUtil.showOfflineDialog(BaseActivity2.this);
                    } else {
                        Intent service = new Intent(Intent.ACTION_VIEW);
                        service.setData(Uri.parse(getRateLink()));
                        startActivity(service);
                    }
                } else if (!AppPrefsUtil.isOnline(getApplicationContext())) {
                    soundOn = false;
                    AppPrefsUtil.showOfflineDialog(BaseActivity2.this);
                }
            }
        };
    }

    protected ConsentInformation getConsentInformation() {
        // Null unless overridden; onBackPressed only blocks back during pending consent when this
        // is non-null.
        return null;
    }

    protected DrawerHeaderInfo createSideMenuData() {
        return new DrawerHeaderInfo.DrawerHeaderBuilder(this, DrawableIds.sideMenuIcon, StringIds.appTitle).build();
    }

    protected BannerConsentController getConsentManager() {
        return adsManager;
    }

    protected SparseArray<MenuItem2> createMenuItems() {
        // Keys 1000 to 1400 are the ids handleMenuAction switches on; 1100 appears only with flag
        // 4 and no ad-free status.
        SparseArray<MenuItem2> menuItems = new SparseArray<>();
        menuItems.put(1000, createMenuItemWithFlag(DrawableIds.menuPremium, StringIds.menuPremium, true));
        if (hasFeature(4) && !AppPrefsUtil.isAdFree(this)) {
            menuItems.put(1100, createMenuItem(DrawableIds.menuRemoveAds, StringIds.menuRemoveAds));
        }
        menuItems.put(1200, createMenuItem(DrawableIds.menuRate, StringIds.menuRate));
        menuItems.put(1300, createMenuItem(DrawableIds.menuSettings, StringIds.menuSettings));
        menuItems.put(1400, createMenuItem(DrawableIds.menuAbout, StringIds.menuAbout));
        return menuItems;
    }

    protected View getFallbackView() {
        return null;
    }

    protected void onRatingDone() {
    }

    protected String getSupportEmail() {
        return this.appConfig == null ? "help@support.example" : this.appConfig.getSupportEmail();
    }

    public GameHelper getGameHelper() {
        // Created lazily and only for activities implementing GameHelperListener, with debug
        // logging following debugMode at creation; other activities get a warning and null.
        if (this instanceof GameHelper.GameHelperListener) {
            if (this.gameHelper == null) {
                this.gameHelper = new GameHelper(this, this.gameVariant);
                this.gameHelper.enableDebugLog(this.debugMode);
            }
            return this.gameHelper;
        }
        logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
        return null;
    }

    /**
     * Runs on every setContentView call. With flag 1 the consent mode picks the path: 4096 and
     * 8192 build the controller and show the form unless the app is both premium and ad-free,
     * 16384 only builds it, and with no mode the banner is refreshed directly. The placeholder is
     * then set up, online or not. Without flag 1 but with 4096, consent is marked done at once.
     */
    protected void setupAdsForLaunch() {
        if (hasFeature(1)) {
            if (hasFeature(4096)) {
                initConsent();
                // Example: premium but not ad-free fails this check, so the form is still shown.
                if (AppPrefsUtil.isPremium(getApplicationContext()) && AppPrefsUtil.isAdFree(getApplicationContext())) {
                    adsManager.setConsentFinished(true);
                    onAdReady();
                } else {
                    showConsentForm();
                }
            } else if (hasFeature(8192)) {
                initConsent();
                if (AppPrefsUtil.isPremium(getApplicationContext()) && AppPrefsUtil.isAdFree(getApplicationContext())) {
                    adsManager.setConsentFinished(true);
                    onAdReady();
                } else {
                    showConsentFormAlt();
                }
            } else if (hasFeature(16384)) {
                initConsent();
            } else {
                // The consent modes do not refresh the banner here; ActivityConsentListener may do
                // so when ads are requested or consent updates.
                refreshBanner();
            }
            if (isOnline()) {
                adBannerImage = findViewById(ViewIds.bannerImage);
                if (adBannerImage != null) {
                    adBannerImage.setImageResource(getBannerPlaceholderRes());
                    // The placeholder stays hidden when ad-free or when a subclass hides the
                    // banner.
                    if (isAdFree() || isAdBannerHidden()) {
                        adBannerImage.setVisibility(View.GONE);
                    }
                    adBannerImage.setOnClickListener(createBannerClickListener());
                }
            } else {
                // Offline, the listener gets the SDK's network error code; the placeholder is set
                // up the same way as when online.
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "App is Offline", "com.example.applib", null, null));
                }
                adBannerImage = findViewById(ViewIds.bannerImage);
                if (adBannerImage != null) {
                    adBannerImage.setImageResource(getBannerPlaceholderRes());
                    if (isAdFree() || isAdBannerHidden()) {
                        adBannerImage.setVisibility(View.GONE);
                    }
                    adBannerImage.setOnClickListener(createBannerClickListener());
                }
            }
        } else if (hasFeature(4096)) {
            if (adsManager != null) {
                adsManager.setConsentFinished(true);
            }
            onAdReady();
            consentDialogFinished = true;
        }
    }

    protected String getStoreLink() {
        return this.appConfig == null ? "nolink" : this.appConfig.getStoreLink();
    }

    protected void onRateUsClicked() {
    }

    protected AdConfigKey getInterstitialSettings() {
        if (this.appConfig == null) {
            return new AdConfigKey("AM", "IN", "0", this.adTimeout);
        }
        return this.appConfig.getInterstitialSettings();
    }

    protected void resumeBannerAd() {
        // Like pauseBannerAd, only an AdView at index 0 is resumed and exceptions are printed.
        try {
            ViewGroup layout = findViewById(ViewIds.bannerContainer);
            if (layout.getChildCount() > 0 && (layout.getChildAt(0) instanceof AdView)) {
                ((AdView) layout.getChildAt(0)).resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getPromoText() {
        return this.appConfig == null ? getString(StringIds.storeUrl) : this.appConfig.getPromoText();
    }

    protected void onShareSelected() {
    }

    protected String getRateLink() {
        return this.appConfig == null ? getString(StringIds.storeUrl) : this.appConfig.getRateLink();
    }

    protected void handleMenuAction(int id) {
        // Ids 1000 and 1400 reach the default case and only close the drawer, so subclasses handle
        // them by overriding this method.
        switch (id) {
            case 1100:
                onBuyAdBlock();
                break;
            case 1200:
                openStoreLink();
                break;
            case 1300:
                openSettings();
                break;
            default:
                break;
        }
        closeDrawer();
    }

    protected SharedPreferences prefs() {
        // Cached on first use and built from the application context.
        if (this.prefs == null) {
            this.prefs = AppPrefsUtil.getPreferences(getApplicationContext());
        }
        return this.prefs;
    }

    protected void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    protected String getTermsLink() {
        return this.appConfig == null ? "nolink" : this.appConfig.getTermsLink();
    }

    protected void openStoreLink() {
        // Opens the link from getRateLink, not getStoreLink. When no activity takes it, the
        // exception message picks a store-specific text; the "" + turns a null message into
        // "null", so contains never throws.
        if (AppPrefsUtil.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getRateLink()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                String errorMsg = "" + e.getMessage();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errorMsg.contains("samsungapps") ? getString(StringIds.samsungStoreMissing) : (errorMsg.contains("amzn://") ? getString(StringIds.amazonStoreMissing) : getString(StringIds.storeMissing)));
                builder.setTitle(StringIds.storeErrorTitle);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
            return;
        }
        AppPrefsUtil.showOfflineDialog(this);
    }

    protected DrawerLayout getDrawer() {
        return drawerLayout;
    }

    /**
     * With flags 1 and 4096 and a controller present, finishes consent, marks the form loaded so
     * onResume does not reshow it, hides the controller banner and signals readiness.
     * onPromoUnlocked and onPremiumRestored do the same but call onAdReady only if the banner is
     * no longer visible.
     */
    protected void onPremiumUnlocked() {
        if (hasFeature(1) && hasFeature(4096)) {
            if (adsManager != null) {
                adsManager.setConsentFinished(true);
                adsManager.setFormLoaded(true);
                adsManager.hideBanner(getAdType());
                onAdReady();
            }
        }
    }

    protected String getAboutLink() {
        return this.appConfig == null ? "nolink" : this.appConfig.getAboutLink();
    }

    protected void onPromoUnlocked() {
        if (hasFeature(1) && hasFeature(4096)) {
            if (adsManager != null) {
                adsManager.setConsentFinished(true);
                adsManager.setFormLoaded(true);
                adsManager.hideBanner(getAdType());
                if (!adsManager.isBannerVisible()) {
                    onAdReady();
                }
            }
        }
    }

    protected boolean isAdBannerHidden() {
        return false;
    }

    protected void dismissLoader() {
        // A failed dismiss is ignored; the field is cleared either way so showLoader builds a
        // fresh dialog.
        if (this.loaderDialog != null) {
            if (this.loaderDialog.isShowing()) {
                try {
                    this.loaderDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.loaderDialog = null;
        }
    }

    public void showFeedbackDialog() {
        AppPrefsUtil.showFeedback(this, getAppName(), getPromoText(), getStoreLink(), getSupportEmail());
    }

    /**
     * Called from setupAdsForLaunch, consent callbacks and billing changes; each call with ads enabled adds
     * a new AdView. When ad-free or bannerHidden, the container is emptied and the placeholder
     * hidden.
     */
    protected void refreshBanner() {
        Log.d("Applib BaseActivity ", "initAdBanner: 1");
        // Without flag 1 nothing changes, including the placeholder.
        if (!hasFeature(1)) {
            return;
        }
        RelativeLayout bannerContainer = findViewById(ViewIds.bannerContainer);
        adBannerImage = findViewById(ViewIds.bannerImage);
        if (adBannerImage != null) {
            adBannerImage.setImageResource(getBannerPlaceholderRes());
        }
        if (!isAdFree() && !bannerHidden) {
            AdConfigKey config = getAdSettings();
            // Only provider "AM" gets an AdView; other providers leave the container as it is,
            // while the placeholder still gets its click handler.
            if (bannerContainer != null && config.provider.equals("AM")) {
                addBannerAd(bannerContainer, config.unitId);
            }
            if (adBannerImage != null) {
                adBannerImage.setOnClickListener(createBannerClickListener());
            }
        } else {
            if (bannerContainer != null && bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }
            if (adBannerImage != null) {
                adBannerImage.setVisibility(View.GONE);
            }
        }
        // Checked last so a subclass that hides the banner keeps the placeholder hidden on every
        // branch.
        if (isAdBannerHidden()) {
            if (adBannerImage != null) {
                adBannerImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the banner away for good: the container is emptied and the placeholder hidden.
     */
    protected void hideAdPlaceholder() {
        bannerHidden = true;
        refreshBanner();
    }

    protected void removeMenuItem(int position) {
        if (menuAdapter != null) {
            menuAdapter.removeItem(position);
        }
    }

    protected void initBilling() {
        // Only at ad state 0; otherwise billingHelper stays null and the start, stop and purchase
        // helpers do nothing through their null checks.
        if (getAdState() == 0) {
            initBillingHelper();
        }
    }

    protected void setLayoutId(int layoutId) {
        this.gameVariant = layoutId;
    }

    /**
     * Each call builds a new listener and controller, dropping the previous ones. analytics is
     * only set in onStart, so a first call made from onCreate hands the controller null.
     */
    protected void initConsent() {
        consentListener = new ActivityConsentListener(this);
        adsManager = new BannerConsentController(this, analytics, this.consentListener, getConsentInformation(), getConsentDebugSettings());
    }

    protected void openSettings() {
        // soundOn is cleared so the pause caused by the settings screen skips stopping the sound.
        soundOn = false;
        AppPrefsUtil.openSettings(this, getBrandName(), getStoreLink(), getTermsLink(), getPrivacyLink(), getAboutLink());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.gameHelper != null) {
            this.gameHelper.onActivityResult(requestCode, resultCode, intent);
        }
        // Billing results are forwarded only at ad state 0 and with a non-null intent; the game
        // helper gets every result.
        if (getAdState() == 0) {
            if (billingHelper != null && intent != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (hasFeature(4096)) {
            // Back is blocked while the consent form is still pending
            if (adsManager != null && !adsManager.isConsentFinished() && getConsentInformation() != null) {
                return;
            }
        }
        // Before ready is set, presses are ignored. Then an open drawer closes, exit confirmation
        // shows ExitDialog, and the double-press check needs two presses within 2000 ms. Example:
        // a first press at t with lastBackTime 0 shows the toast; a second at t+1500 falls to
        // super and leaves, one at t+2500 shows the toast again.
        if (ready) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer();
            } else if (shouldConfirmExit()) {
                new ExitDialog(this) {
                    @Override
                    public void onConfirm() {
                        BaseActivity2.this.finish();
                    }
                }.show();
            } else if (shouldConfirmBackExit() && System.currentTimeMillis() - lastBackTime >= 2000L) {
                lastBackTime = System.currentTimeMillis();
                showToast(getString(StringIds.pressBackAgain), Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppLib.onConfigurationChanged(getApplication(), configuration);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Default setup with flag 1 and layout 1; super.onCreate runs inside
        // initActivityWithFeatures.
        initActivity(savedInstanceState, 1, 1);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if setupSession registered it.
        if (alertReceiver != null) {
            unregisterReceiver(alertReceiver);
        }
        if (soundOn) {
            AppPrefsUtil.stopSound();
        }
        if (hasFeature(4096)) {
            if (adsManager != null) {
                // Consent mode 4096 stops the controller's rotation before the activity is
                // destroyed.
                adsManager.cancelRotation();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner AdView is paused before sound handling and super.onPause.
        if (hasFeature(1)) {
            pauseBannerAd();
        }
        if (soundOn) {
            AppPrefsUtil.stopSound();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (this.pendingSplash) {
            this.pendingSplash = false;
            scheduleUpdates();
        }
    }

    @Override
    protected void onRestart() {
        soundOn = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFeature(1)) {
            resumeBannerAd();
            // The form is reshown only under 4096, when not both premium and ad-free, after a
            // refusal set consentFormPending and while the form is not loaded; the flag is then
            // cleared so this happens once per refusal.
            if (hasFeature(4096) && (!AppPrefsUtil.isPremium(getApplicationContext()) || !AppPrefsUtil.isAdFree(getApplicationContext())) && consentFormPending && !getConsentManager().formLoaded) {
                showConsentForm();
                onConsentFormReshown();
                consentFormPending = false;
            }
        }
        // Sound starts only with focus, sound not switched off and a ConfigurableActivity;
        // onWindowFocusChanged covers focus that arrives later.
        if (focused && !AppPrefsUtil.isSoundOff(this) && this instanceof ConfigurableActivity) {
            AppPrefsUtil.startSound(this, ((ConfigurableActivity) this).getSoundConfig());
        }
        soundOn = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        // Billing connects before super.onStart; analytics is created only when enabled, and
        // featureMask is reread from "Feat" on each start.
        if (hasFeature(4)) {
            startBillingSession();
        }
        if (this.gameHelper != null) {
            this.gameHelper.onStart(this);
        }
        soundOn = true;
        if (AppPrefsUtil.isAnalyticsEnabled(this, true)) {
            analytics = Analytics.getInstance(this);
        }
        super.onStart();
        featureMask = prefs().getInt("Feat", defaultFeatureMask);
        if (isRecomEnabled() && isOnline()) {
            new RecomSync(this).start();
        }
        // Runs on the first onStart only, since onCreateFinished flips here. If consent that sets
        // up ads at once arrived before this point, ads are marked ready here.
        if (hasFeature(4096) && !onCreateFinished) {
            if (consentDialogFinishedDelayed) {
                adsManager.setConsentFinished(true);
                onAdReady();
                consentDialogFinished = true;
                Log.d("Applib 268", "onStart: isConsentDialogFinishedDelayed= " + consentDialogFinishedDelayed);
            }
            Log.d("Applib 268", "onStart: isOnCreateFinished = " + onCreateFinished);
            onCreateFinished = true;
        }
    }

    @Override
    protected void onStop() {
        // Billing disconnects here, and the game helper's sign-in state is saved for the next
        // setupSession.
        if (hasFeature(4)) {
            stopBillingSession();
        }
        if (soundOn) {
            AppPrefsUtil.stopSound();
            logDebug("onStop - Sound");
        }
        if (this.gameHelper != null) {
            SharedPreferences.Editor editor = getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE).edit();
            editor.putBoolean("GooglePlusLoggedIN", this.gameHelper.isSignedIn());
            editor.apply();
            this.gameHelper.onStop();
        }
        // When analytics was turned off while running, one last event is sent before the instance
        // is dropped; onStart creates a new one if it is turned back on.
        if (analytics != null && !AppPrefsUtil.isAnalyticsEnabled(this, true)) {
            analytics.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
            analytics = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // onResume reads focused; gaining focus also starts sound under the same conditions as
        // onResume.
        focused = hasFocus;
        if (hasFocus && !AppPrefsUtil.isSoundOff(this) && this instanceof ConfigurableActivity) {
            AppPrefsUtil.startSound(getApplicationContext(), ((ConfigurableActivity) this).getSoundConfig());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Flag 1024 unlocks and fills the drawer; without it the drawer is locked closed. Called from
     * setupSession.
     */
    protected void initDrawer() {
        drawerLayout = findViewById(ViewIds.drawerLayout);
        if (hasFeature(1024)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            sideMenuImage = findViewById(ViewIds.sideMenuImage);
            if (hasFeature(1)) {
                // The previous listener is removed first, so repeated calls do not stack
                // banner-hiding listeners.
                if (drawerListener != null) {
                    drawerLayout.removeDrawerListener(drawerListener);
                }
                // Hides the banner while the side menu is open
                drawerListener = new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Premium or ad-free users have no banner to hide; without the banner
                        // container, getFallbackView is used when a subclass returns one.
                        if (!AppPrefsUtil.isPremium(getApplicationContext()) && !AppPrefsUtil.isAdFree(getApplicationContext())) {
                            View bannercontainer = findViewById(ViewIds.bannerContainer);
                            if (bannercontainer != null) {
                                bannercontainer.setVisibility(View.INVISIBLE);
                            } else if (getFallbackView() != null) {
                                getFallbackView().setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        if (!AppPrefsUtil.isPremium(getApplicationContext()) && !AppPrefsUtil.isAdFree(getApplicationContext())) {
                            View bannercontainer = findViewById(ViewIds.bannerContainer);
                            if (bannercontainer != null) {
                                bannercontainer.setVisibility(View.VISIBLE);
                            } else if (getFallbackView() != null) {
                                getFallbackView().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                drawerLayout.addDrawerListener(drawerListener);
            }
            ListView menuList = findViewById(ViewIds.sideMenuList);
            // If the layout has no footer view and the list has none yet, one is inflated and
            // added; otherwise the footer layout id is looked up. The rate button is wired only
            // when a footer was found.
            if ((menuFooter = findViewById(ViewIds.sideMenuFooter)) == null && menuList.getFooterViewsCount() == 0) {
                menuList.addFooterView(menuFooter = getLayoutInflater().inflate(LayoutIds.sideMenuFooter, menuList, false));
            } else if (menuFooter == null) {
                menuFooter = findViewById(ViewIds.sideMenuFooterLayout);
            }
            if (menuFooter != null) {
                View rateButton = findViewById(ViewIds.rateButton);
                if (rateButton != null) {
                    rateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openRateLink();
                        }
                    });
                }
            }
            // The header views are built once and added only when the list has no header, so
            // repeated calls reuse them.
            if (drawerHeader == null) {
                View header = getLayoutInflater().inflate(LayoutIds.sideMenuHeader, menuList, false);
                if (header != null) {
                    (drawerHeader = new DrawerHeaderViews()).container = header.findViewById(ViewIds.headerContainer);
                    drawerHeader.title = header.findViewById(ViewIds.headerTitle);
                    drawerHeader.icon = header.findViewById(ViewIds.headerIcon);
                }
                if (menuList.getHeaderViewsCount() == 0) {
                    menuList.addHeaderView(header);
                }
            }
            // createSideMenuData may return null in a subclass, which leaves the header as
            // inflated.
            DrawerHeaderInfo info = createSideMenuData();
            if (info != null) {
                applyDrawerHeader(info);
            }
            // A new adapter from createMenuItems replaces the old one on each call.
            menuList.setAdapter(menuAdapter = createMenuAdapter());
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected boolean showInterstitialIfAllowed(int condition, String prefs, boolean showLoader) {
        // The interstitial runs only when AppPrefsUtil.shouldTrigger accepts the key and
        // condition; otherwise false is returned without loading.
        return AppPrefsUtil.shouldTrigger(getApplicationContext(), prefs, condition) ? showInterstitial(showLoader) : false;
    }

    protected void showOfflineMessage() {
        soundOn = false;
        AppPrefsUtil.showOfflineDialog(this);
    }

    protected void onPremiumRestored() {
        // Passes 1100, the ad-free item's key, to removeMenuItem before the consent steps.
        removeMenuItem(1100);
        if (hasFeature(1) && hasFeature(4096)) {
            if (adsManager != null) {
                adsManager.setConsentFinished(true);
                adsManager.setFormLoaded(true);
                adsManager.hideBanner(getAdType());
                if (!adsManager.isBannerVisible()) {
                    onAdReady();
                }
            }
        }
    }

    protected boolean showTriggeredInterstitial(int condition, boolean showLoader) {
        return showInterstitialIfAllowed(condition, "APPLIB_INTERSTITIAL_TRIGGER", showLoader);
    }

    protected boolean shouldConfirmBackExit() {
        return false;
    }

    protected boolean showInterstitial(boolean showLoader) {
        // No listener is passed, and the current adTimeout is reused as the timeout.
        return loadAd(showLoader, null, adTimeout);
    }

    /**
     * Rebuilds the controller through initConsent, then either requests a consent update or, when
     * the new controller reports the form loaded, finishes consent at once.
     */
    protected void showConsentForm() {
        initConsent();
        if (this.adsManager != null) {
            if (!getConsentManager().formLoaded) {
                adsManager.requestConsentUpdate();
            } else {
                this.adsManager.setConsentFinished(true);
                onAdReady();
                this.consentDialogFinished = true;
                Log.d("Applib 268", "showConsentForm: getConsentManager().formLoaded = " + getConsentManager().formLoaded);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content replaces the children of contentContainer, not the window content, and setupAdsForLaunch
        // runs again on each call.
        ViewGroup container = (ViewGroup) contentContainer;
        container.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, container, true);
        setupAdsForLaunch();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup container = (ViewGroup) contentContainer;
        container.removeAllViews();
        container.addView(view);
        setupAdsForLaunch();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup container = (ViewGroup) contentContainer;
        container.removeAllViews();
        container.addView(view, params);
        setupAdsForLaunch();
    }

    protected void addMenuItemAt(int pos, MenuItem2 item) {
        if (menuAdapter != null) {
            menuAdapter.addItem(pos, item);
        }
    }

    /**
     * Returns false and does nothing when ad-free or offline. Otherwise it stores the timeout,
     * schedules the timeout runnable, optionally shows the loader, stamps the request time, clears
     * adLoadedFlag and posts the load to run after the current UI work; only provider "AM" loads.
     * Example: a timeout of 10000 with no result keeps the loader up for 10 s, then dismisses it
     * and reports code 7864 to the listener.
     */
    protected boolean loadAd(final boolean showLoader, final AdListener listener, long timeout) {
        if (!AppPrefsUtil.isAdFree(getApplicationContext()) && isOnline()) {
            adTimeout = timeout;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoader();
                    if (listener != null && !adLoadedFlag) {
                        listener.onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.example.applib", null, null));
                    }
                }
            }, timeout);
            if (showLoader) {
                showLoader();
            }
            adRequestTime = System.currentTimeMillis();
            adLoadedFlag = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AdConfigKey config = getInterstitialSettings();
                    if (config.provider.equals("AM")) {
                        loadInterstitial(config.unitId, listener);
                    }
                }
            });
            return true;
        }
        return false;
    }

    protected final boolean shouldShowAds() {
        // Needs featureMask bit 2 and no ad-free status.
        return (featureMask & 2) == 2 && !isAdFree();
    }

    /**
     * Same as showConsentForm, but starts the controller with loadConsentInfo instead of
     * requestConsentUpdate.
     */
    protected void showConsentFormAlt() {
        initConsent();
        if (this.adsManager != null) {
            if (!getConsentManager().formLoaded) {
                adsManager.loadConsentInfo();
            } else {
                this.adsManager.setConsentFinished(true);
                onAdReady();
                this.consentDialogFinished = true;
                Log.d("Applib 274", "showConsentForm: getConsentManager().formLoaded = " + getConsentManager().formLoaded);
            }
        }
    }

    protected String getBrandName() {
        return this.appConfig == null ? "Appworks" : this.appConfig.getBrandName();
    }

    protected void showLoader() {
        Log.d("Applib 268", "showLoader");
        // A loader that is already showing is kept, so overlapping calls do not stack dialogs.
        if (this.loaderDialog != null && this.loaderDialog.isShowing()) {
            return;
        }
        Log.d("Applib 268", "showLoader pdialog");
        this.loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.loaderDialog.setCancelable(false);
        this.loaderDialog.setContentView(LayoutIds.loaderDialog);
        this.loaderDialog.show();
    }

    protected void startBillingSession() {
        // Billing connects only when online and at ad state 0.
        if (isOnline() && getAdState() == 0) {
            startBilling();
        }
    }

    protected boolean isAdFree() {
        return AppPrefsUtil.isAdFree(getApplicationContext());
    }

    protected void stopBillingSession() {
        if (getAdState() == 0) {
            stopBilling();
        }
    }

    protected final boolean isRecomEnabled() {
        return hasFeature(128) && (featureMask & 1) == 1;
    }

    protected void onBuyAdBlock() {
        // Offline shows the offline dialog, and ad-free users get an information dialog. Only at
        // ad state 0 does the purchase start; other states do nothing.
        if (!isOnline()) {
            showOfflineMessage();
        } else if (AppPrefsUtil.isAdFree(getApplicationContext())) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(StringIds.adFreeTitle);
            dialog.setMessage(getResources().getString(StringIds.adFreeMessage));
            dialog.show();
        } else if (getAdState() == 0) {
            startAdblockPurchase();
        }
    }

    protected boolean triggerUpdate() {
        // BackgroundTask.isRunning keeps a second update task from starting; the result tells
        // whether one started.
        if (AppPrefsUtil.isOnline(this) && !BackgroundTask.isRunning()) {
            new BackgroundTask(getAdState()).execute(new Context[]{this});
            return true;
        }
        return false;
    }

    /**
     * Inner receiver registered in setupSession that maps the six actions to activity methods;
     * "a4u_config_updated" rereads featureMask, and both finish actions close the activity.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING":
                    finish();
                    break;
                case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK":
                    onBuyAdBlock();
                    break;
                case "RATE_US_CLICKED":
                    onRateUsClicked();
                    break;
                case "a4u_config_updated":
                    featureMask = prefs().getInt("Feat", defaultFeatureMask);
                    break;
                case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST":
                    finish();
                    break;
                case "SHARE_SELECTED":
                    onShareSelected();
                    break;
                default:
                    break;
            }
        }
    }
}
