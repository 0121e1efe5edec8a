/*
 * Runs the sound-level screen: a Timer samples the SoundMeter every 150 ms on a background thread,
 * smooths and calibrates the level, tracks min, average and max, and feeds the chart and the
 * over-level monitor, then posts UpdateUiTask to the UI thread to redraw labels, bars, category
 * and elapsed time. Measuring starts and stops only through startMeasuring and stopMeasuring,
 * which play/pause, onResume, onPause, permission results and reset all call. The meter is created
 * in one of three places: onCreate for premium users, the delayed task after onAdReady, or lazily
 * in startMeasuring. A non-null overLevelMonitor signals that this setup has happened. The rest
 * wires the side menu, theme, calibration dialog, consent and ad hooks of the base activity, and
 * screenshot export to a document the user picks.
 */
package com.rennenia.soundmeter.activity;

import audio.SoundMeter;

import billing.BillingListener;
import billing.BillingManager;
import billing.BillingManagerImpl;
import billing.Product;
import billing.PurchaseListener;

import receiver.RateUsReceiver;

import chart.ChartSampleBase;

import sidemenu.DrawerHeaderInfo;
import sidemenu.MenuItem2;

import app.meter.DialogHandler;
import app.meter.CalibrationDialog;
import app.meter.ConfirmDialog;
import app.meter.NoOpDialogHandler;
import app.meter.NoOpOverlayHandler;
import app.meter.OverLevelListener;
import app.meter.OverLevelMonitor;
import app.meter.OverlayHandler;
import app.meter.ScreenshotTask;

import app.base.BaseActivity2;

import common.AppPrefsUtil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennenia.soundmeter.R;
import com.rennenia.soundmeter.view.ChartView;
import com.rennenia.soundmeter.view.GridBackgroundView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity2 implements OverLevelListener {

    // Helpers
    private Handler uiHandler;
    private FirebaseAnalytics analytics;
    /**
     * Launches PremiumActivity and SettingsActivity; every result is routed to
     * handleActivityResult.
     */
    private ActivityResultLauncher<Intent> premiumLauncher;

    private SoundMeter meter;
    private OverLevelMonitor overLevelMonitor;
    private ChartView chartView;
    private CalibrationDialog calibrationDialog;
    private GridBackgroundView gridView;
    private ImageView menuButton;
    private ImageButton playButton;
    private ImageButton shareButton;
    private View overlayView;
    private View rootView;

    /**
     * Holds "1" for the light theme and "0" otherwise; set by applyTheme and read by showToast to
     * pick the toast style.
     */
    private String themeId;

    // Ads
    private OverlayHandler overlayHandler;
    private DialogHandler dialogHandler;
    private BillingManager billingManager;

    // UI elements
    private TextView categoryText;
    private TextView currentLevelText;
    private TextView dateText;
    private TextView timeText;
    private TextView elapsedText;
    private TextView minLevelText;
    private TextView avgLevelText;
    private TextView maxLevelText;
    private ProgressBar levelBar;
    private ProgressBar warningBar;
    private ProgressBar dangerBar;
    private RelativeLayout adContainer;
    /**
     * Labels loaded from resources in onCreate; updateCategory indexes into this array.
     */
    private String[] categoryNames;
    /**
     * Index of the label currently shown; a negative value differs from every valid index, so the
     * next sample with a valid category rewrites the text.
     */
    private int categoryIndex = -1;

    // chart
    private final ArrayList<ChartSampleBase> chartLayers = new ArrayList<>();

    // Measurement variables
    private float currentDb;
    /**
     * Running smoothed level before calibration; it carries over between samples and is held while
     * smoothingFrozen is set.
     */
    private float smoothedDb;
    /**
     * Counts samples above -40; statistics start only at the sixth such sample.
     */
    private long sampleCount;
    /**
     * The sentinel makes UpdateUiTask show "-" because it is not below 200; the first tracked
     * sample replaces it.
     */
    private double minDb = Double.MAX_VALUE;
    /**
     * Sentinel for "no max yet": UpdateUiTask prints a number only when maxDb is above -200.
     */
    private double maxDb = -200;
    /**
     * Sentinel for "no average yet": outside the (-200, 200) range that UpdateUiTask prints.
     */
    private double avgDb = Double.MAX_VALUE;
    /**
     * Wall-clock start of the current run, set by startMeasuring; -1 after a reset until the next
     * start.
     */
    private long startTime;
    /**
     * Sum of earlier runs in milliseconds; stopMeasuring adds each finished run, and reset clears
     * it.
     */
    private long accumulatedTime;
    /**
     * Length of the current run, refreshed by each accepted sample; it counts toward the elapsed
     * time only while neither stopped nor paused.
     */
    private long currentSessionTime;
    /**
     * Session time at the last chart sample, so each chart point gets the time since the previous
     * one.
     */
    private long lastChartTime;
    /**
     * Set by the user's pause and while the microphone permission is pending; it is separate from
     * stopped, which only tracks whether the timer runs.
     */
    private boolean paused;
    /**
     * Set by startMeasuring; stopMeasuring returns early until it is true, so a stop before any
     * start does nothing.
     */
    private boolean measuring;
    /**
     * Set while the over-level alert is shown; the sampling task then keeps smoothedDb unchanged.
     * onResume also clears it.
     */
    private boolean smoothingFrozen;
    /**
     * True between stopMeasuring and the next startMeasuring; UpdateUiTask and the sampling task
     * then use only accumulatedTime for elapsed time.
     */
    private boolean stopped;
    /**
     * Decibels added to every sample; loaded from the "calibration" preference and replaced at
     * once when the calibration dialog saves.
     */
    private int calibrationOffset;

    // Dialog
    Dialog aboutDialog;

    // Sampling timer
    private Timer samplingTimer;
    
    private final long creationTime = 0;
    /**
     * 180 seconds between button-triggered interstitials; also used to seed the last-shown time in
     * initSessionTracking.
     */
    private static final long INTERSTITIAL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(180);
    /**
     * Loaded from the "show_datetime" preference in onResume; UpdateUiTask writes the date and
     * time labels only while it is true.
     */
    private boolean showDateTime;
    private Format dateFormat;
    private Format timeFormat;
    private Date currentDate;
    /**
     * Lets the delayed setup posted by onAdReady run its body once.
     */
    private boolean delayedInitDone = false;
    private boolean initialized = false;
    /**
     * Set at the end of initViews; the delayed setup keeps re-posting itself while it is false.
     */
    private boolean layoutReady = false;

    private RateUsReceiver rateUsReceiver;
    /**
     * Opened on a worker thread in onActivityResult and handed to ScreenshotTask, which writes the
     * image into the document the user created.
     */
    private OutputStream outputStream;

    public MainActivity() {
        // registerForActivityResult has to be called before the activity starts, so the launcher
        // is created in the constructor rather than in onCreate.
        premiumLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleActivityResult
        );
    }

    /**
     * Walks the view tree and recolours leaves: TextViews get a text colour, ImageButtons a colour
     * filter, and groups recurse into children. Views of other types are left alone.
     */
    private void tintViews(View view, int color) {
        if (view == null) return;
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ImageButton) {
            ((ImageButton) view).setColorFilter(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                tintViews(child, color);
            }
        }
    }

    /**
     * Any value other than "1" falls to the gradient branch and sets themeId to "0", so an unknown
     * stored theme shows the default look.
     */
    private void applyTheme(String theme) {
        if (theme.equals("1")) {
            themeId = "1";
            rootView.setBackgroundColor(0xFFFFFFFF);
            tintViews(findViewById(R.id.main_layout_stats), 0xFF636363);
            tintViews(dateText, 0xFF636363);
            tintViews(timeText, 0xFF636363);
            if (menuButton != null) {
                menuButton.setColorFilter(0xFF636363);
            }
            if (shareButton != null) {
                shareButton.setColorFilter(0xFF636363);
            }
            gridView.setGridColor(0xFF636363);
        } else {
            themeId = "0";
            rootView.setBackgroundResource(R.drawable.gradient);
            tintViews(findViewById(R.id.main_layout_stats), 0xFFEEEBEE);
            tintViews(dateText, 0xFFEEEBEE);
            tintViews(timeText, 0xFFEEEBEE);
            gridView.setGridColor(0xFF636363);
            if (menuButton != null) {
                menuButton.setColorFilter(0xFFEEEBEE);
            }
            if (shareButton != null) {
                shareButton.setColorFilter(0xFFEEEBEE);
            }
        }
    }

    /**
     * Shows a button-triggered interstitial at most once per interval, measured in whole seconds
     * from the stored last-shown time.
     */
    private void maybeShowInterstitial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        long lastShown = prefs.getLong("inter_button_last_show_time", 0);
        long now = System.currentTimeMillis();
        long sinceLast = now - lastShown;
        // Because of the short-circuit, showTriggeredInterstitial is called only once 180 s have
        // passed; for example, 100 s after the last show, 100 is below 180 and nothing happens.
        // The time is stored only when that call returns true.
        if (sinceLast / 1000 >= INTERSTITIAL_INTERVAL_MILLIS / 1000 && showTriggeredInterstitial(2, true)) {
            edit.putLong("inter_button_last_show_time", now);
            edit.commit();
        }
    }

    /**
     * For example, 90 dp at density 2.0 gives 180 px.
     */
    private int getBannerHeightPx() {
        // Used by setupAdsForLaunch to size both the banner container and its placeholder to the
        // same height.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
    }

    /**
     * Called from onConsentDismissed, so ads start only after the consent form is gone.
     */
    private void initAds() {
        MobileAds.initialize(this);
        overlayHandler = new NoOpOverlayHandler();
        overlayHandler.show(this);
        // Flip the stored banner flag
        SharedPreferences prefs = AppPrefsUtil.getPreferences(this);
        // The flag defaults to true, so the first call stores false and each later call inverts
        // the stored value.
        prefs.edit().putBoolean("hms_banner", !prefs.getBoolean("hms_banner", true)).commit();
    }

    /**
     * Connects the billing manager, then queries and starts a purchase flow for the same product
     * id; results arrive through onActivityResult, which forwards them to billingManager.
     */
    private void initBillingManager() {
        billingManager = new BillingManagerImpl();
        billingManager.connect(this);
        billingManager.query(new Product("com.soundmeter.hms.huawei.premium"), new BillingListener() {
            @Override
            public void onProductLoaded(Product product) {
            }
        });
        billingManager.purchase(new Product("com.soundmeter.hms.huawei.premium"), new PurchaseListener() {});
    }

    /**
     * Runs only while the meter is being created, and the meter is never cleared in this class, so
     * it runs once per activity instance. It seeds ad timing, counts app opens, and records the
     * first launch time. It then asks for the microphone or shows the first prompt, and registers
     * the rate-us receiver that onDestroy unregisters.
     */
    private void initSessionTracking() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getLong("inter_button_last_show_time", 0L) == 0L) {
            // Seeding the last-shown time one interval in the past makes the very first play/pause
            // or restart eligible for an interstitial.
            prefs.edit().putLong("inter_button_last_show_time", System.currentTimeMillis() - INTERSTITIAL_INTERVAL_MILLIS).apply();
        }
        Log.d("APP STARTS COUNT", "" + AppPrefsUtil.getPreferences(this).getInt("APP_OPEN_TIME", 0));
        AppPrefsUtil.getPreferences(this).edit().putInt("APP_OPEN_TIME", AppPrefsUtil.getPreferences(this).getInt("APP_OPEN_TIME", 0) + 1).apply();
        if (AppPrefsUtil.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L) == 0L) {
            AppPrefsUtil.getPreferences(this).edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis()).apply();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            paused = true;
            // Request 566 is answered in onRequestPermissionsResult, which then shows the
            // calibration dialog and starts measuring.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 566);
        } else if (!maybeShowRateUs() && !AppPrefsUtil.getPreferences(this).getBoolean("don't show calibration", false)) {
            showCalibrationDialog(true);
        }
        // RATE_US_CANCELED defaults to true, so after the prompt has been shown once the rate-us
        // menu entries are added unless a cancel preference was stored as false.
        if (AppPrefsUtil.getPreferences(this).getBoolean("RATE_US_SHOWN", false) && AppPrefsUtil.getPreferences(this).getBoolean("RATE_US_CANCELED", true)) {
            showRateUs();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_rate_us_rated_clicked");
        filter.addAction("broadcast_rate_us_cancel_clicked");
        filter.addAction("broadcast_rate_us_low_rate_clicked");
        rateUsReceiver = new RateUsReceiver(this);
        registerReceiver(rateUsReceiver, filter);
    }

    /**
     * Binds every view field to the current layout; onCreate and onConfigurationChanged both call
     * it right after setContentView, so the fields always point at the inflated views.
     */
    private void initViews() {
        uiHandler = new Handler(this::handleUiMessage);
        
        rootView = findViewById(R.id.activity_main_view);
        currentLevelText = findViewById(R.id.main_tv_db);
        levelBar = findViewById(R.id.main_pb_db_max);
        warningBar = findViewById(R.id.main_pb_db_warning);
        dangerBar = findViewById(R.id.main_pb_db_danger);
        chartView = findViewById(R.id.main_chart_view);
        overlayView = findViewById(R.id.main_progress);
        chartView.setSamples(chartLayers);
        chartView.loadChartLength(this);
        gridView = findViewById(R.id.main_view_grid);
        categoryText = findViewById(R.id.textViewMainCategory);
        minLevelText = findViewById(R.id.textView3);
        avgLevelText = findViewById(R.id.textView4);
        maxLevelText = findViewById(R.id.textView5);
        elapsedText = findViewById(R.id.textview_counter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        dateText = findViewById(R.id.textview_date);
        timeText = findViewById(R.id.textview_current_time);
        // Layouts with a toolbar get a drawer toggle; layouts without one use the dropdown image
        // as the drawer button, and only then is menuButton set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, getDrawer(), toolbar, R.string.app_bar_menu_label, R.string.app_desc_menu) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };
            getDrawer().addDrawerListener(toggle);
            toggle.syncState();
        } else {
            menuButton = findViewById(R.id.imageDropdown);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.openDrawer();
                }
            });
        }
        playButton = findViewById(R.id.playPause);
        shareButton = findViewById(R.id.main_button_save);
        // The share button is for premium users only; onPremiumUnlocked shows it later.
        shareButton.setVisibility(AppPrefsUtil.isPremium(this) ? View.VISIBLE : View.GONE);
        applyThemeFromPrefs();
        uiHandler.removeMessages(1);
        Message msg = new Message();
        msg.what = 1;
        // Message 1 reaches handleUiMessage 2 s later, which refreshes the grid labels.
        uiHandler.sendMessageDelayed(msg, 2000);
        layoutReady = true;
    }

    /**
     * Returning true marks message 1 as handled; other messages are left to default handling.
     */
    private boolean handleUiMessage(Message msg) {
        if (msg.what == 1) {
            gridView.refreshLabels();
            return true;
        }
        return false;
    }

    /**
     * Only result code 1337 is acted on; it stops the consent manager's rotation, runs the
     * premium-unlocked path and hides the ad holder.
     */
    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == 1337) {
            if (getConsentManager() != null) {
                getConsentManager().cancelRotation();
            }
            onPremiumUnlocked();
            View overlay = findViewById(R.id.main_ad_holder);
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The View parameter is unused; it lets the method serve as a click listener through a method
     * reference.
     */
    private void openPrivacyPolicy(View view) {
        String url = "https://acmesoft.example/privacypolicy/?app=Sound%20Meter&dev=Acme%20Apps";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Static with the DialogInterface.OnClickListener signature so it can be passed as a method
     * reference.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Exponential smoothing that gives the new value weight 1 - alpha; with alpha 0.5, new 60 and
     * old 50 give 55. New values of -40 or below are ignored and the old value is returned.
     */
    private double smoothValue(double newValue, double oldValue, double alpha) {
        return newValue > -40.0 ? newValue * (1.0 - alpha) + oldValue * alpha : oldValue;
    }

    /**
     * Cancels the timer before stopping the meter so no new samples are scheduled against a
     * stopped meter, then adds this run to accumulatedTime; a run from 10,000 to 25,000 ms adds
     * 15,000.
     */
    private void stopMeasuring() {
        if (!measuring) {
            return;
        }
        stopped = true;
        if (samplingTimer != null) {
            samplingTimer.cancel();
            samplingTimer.purge();
            samplingTimer = null;
        }
        meter.stop();
        playButton.setImageResource(R.drawable.play);
        accumulatedTime += System.currentTimeMillis() - startTime;
    }

    /**
     * The positive button opens this app's system settings page, where the user can grant the
     * denied permission.
     */
    private void showPermissionDeniedDialog(String message) {
        new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setMessage(message)
                .setPositiveButton(R.string.app_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                        MainActivity.this.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.app_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Stops sampling, clears the chart and monitor, and returns every statistic and label to its
     * "no data" sentinel.
     */
    private void resetMeasurements() {
        stopMeasuring();
        if (chartView != null) {
            chartView.clearSamples();
            chartView.rebuildPath();
        }
        if (overLevelMonitor != null) {
            overLevelMonitor.reset();
        }
        currentDb = -201;
        minDb = Double.MAX_VALUE;
        maxDb = -200;
        avgDb = Double.MAX_VALUE;
        accumulatedTime = 0;
        lastChartTime = 0;
        currentSessionTime = 0;
        startTime = -1;
        sampleCount = 0;
        // View fields may not be bound yet, so a null view is caught here rather than stopping the
        // reset.
        try {
            currentLevelText.setText("-");
            minLevelText.setText("-");
            avgLevelText.setText("-");
            maxLevelText.setText("-");
            elapsedText.setText("00:00");
            categoryText.setText("");
            categoryIndex = -1;
            levelBar.setProgress(0);
            warningBar.setProgress(0);
            dangerBar.setProgress(0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Restarts only when the user hasn't paused and delayed init has created overLevelMonitor.
        if (!paused && overLevelMonitor != null) {
            startMeasuring();
        }
    }

    /**
     * Writes the label only when the index changes and lies inside the names array, so values past
     * the last category keep the previous label.
     */
    private void updateCategory(int categoryIndex) {
        if (this.categoryIndex != categoryIndex && categoryIndex > -1 && categoryIndex < categoryNames.length) {
            categoryText.setText(categoryNames[categoryIndex]);
            this.categoryIndex = categoryIndex;
        }
    }

    /**
     * Not cancelable, so only the OK button closes it; used as the callback after the forced
     * consent form.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.app_about_text));
        builder.setPositiveButton(getString(R.string.app_dialog_ok), MainActivity::dismissDialog);
        builder.create().show();
    }

    /**
     * Shows the feedback prompt once for non-premium users, at least 20 hours after first launch.
     * It returns true when shown so initSessionTracking skips the calibration dialog. For example,
     * first launch 21 hours ago with an open count of 1 and the flag unset shows it.
     */
    private boolean maybeShowRateUs() {
        if (!AppPrefsUtil.isPremium(this) && 
            AppPrefsUtil.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L) != 0L) {
            if (System.currentTimeMillis() - AppPrefsUtil.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L) > TimeUnit.HOURS.toMillis(20L) && 
                AppPrefsUtil.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0 && 
                isFullscreenFeature() && 
                !AppPrefsUtil.getPreferences(this).getBoolean("RATE_US_SHOWN", false)) {
                showFeedbackDialog();
                AppPrefsUtil.getPreferences(this).edit().putBoolean("RATE_US_SHOWN", true).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts sampling from scratch: it checks permission, creates the meter and monitor if
     * missing, and replaces any running timer with a new one.
     */
    private void startMeasuring() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            paused = true;
            // Request 567 is handled in onRequestPermissionsResult, which clears paused and calls
            // this method again once setup exists.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 567);
            return;
        }
        // Lazy setup used when neither onCreate nor the delayed task has created the meter yet.
        if (meter == null) {
            meter = new SoundMeter(this);
            dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, this.getResources().getConfiguration().locale);
            timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, this.getResources().getConfiguration().locale);
            calibrationOffset = AppPrefsUtil.getPreferences(this).getInt("calibration", 0);
            initSessionTracking();
        }
        if (overLevelMonitor == null) {
            overLevelMonitor = new OverLevelMonitor(this, this);
        }
        measuring = true;
        // Cancelling an old timer first keeps two sampling tasks from running at once when start
        // is called while already measuring.
        if (samplingTimer != null) {
            samplingTimer.cancel();
            samplingTimer.purge();
            samplingTimer = null;
        }
        samplingTimer = new Timer();
        // startTime is set before scheduling so the first sample's currentSessionTime measures
        // from this start.
        startTime = System.currentTimeMillis();
        // First sample immediately, then every 150 ms at a fixed rate on the Timer's own thread.
        samplingTimer.scheduleAtFixedRate(new SampleTimerTask(), 0, 150);
        meter.start();
        if (playButton != null) {
            playButton.setImageResource(R.drawable.pause);
        }
        stopped = false;
    }

    /**
     * startActivity throws when no app handles the link; handleMenuAction catches that and tries
     * the next link.
     */
    private void openVideo(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.putExtra("force_fullscreen", true);
        startActivity(intent);
    }

    /**
     * Migrates the theme preference from an int to a string, then applies it; called from
     * initViews and onResume.
     */
    private void applyThemeFromPrefs() {
        SharedPreferences prefs = AppPrefsUtil.getPreferences(this);
        String theme;
        // Older versions stored the theme as an int; migrate it to a string
        try {
            // If the key holds a string, getInt throws ClassCastException and the migration is
            // skipped. If the key is absent, the default 0 is read and "0" is written.
            int old = prefs.getInt("app_theme", 0);
            prefs.edit().remove("app_theme").putString("app_theme", "" + old).commit();
        } catch (ClassCastException ignored) {
        }
        theme = prefs.getString("app_theme", "0");
        applyTheme(theme);
    }

    /**
     * Runs on the UI thread and copies the fields written by the sampling thread into the bars,
     * labels, category, calibration dialog and clock.
     */
    private class UpdateUiTask implements Runnable {
        @Override
        public void run() {
            // Negative levels show an empty bar.
            int level = currentDb > 0.0f ? (int) currentDb : 0;
            levelBar.setProgress(level);
            // Each of these bars shows only full or empty: full above 75 dB for warning, above 80
            // dB for danger.
            warningBar.setProgress(currentDb > 75.0f ? 1 : 0);
            dangerBar.setProgress(currentDb > 80.0f ? 1 : 0);

            String currentLabel = "";
            if (currentDb > -200.0f && currentDb < 200.0f) {
                currentLabel += (int) currentDb;
            } else {
                currentLabel += "-";
            }
            currentLevelText.setText(currentLabel);

            String minLabel = "";
            if (minDb < 200.0) {
                minLabel += (int) minDb + "dB";
            } else {
                minLabel += "-";
            }
            minLevelText.setText(minLabel);

            String avgLabel = "";
            if (avgDb > -200.0 && avgDb < 200.0) {
                avgLabel += (int) avgDb + "dB";
            } else {
                avgLabel += "-";
            }
            avgLevelText.setText(avgLabel);

            String maxLabel = "";
            if (maxDb > -200.0) {
                maxLabel += (int) maxDb + "dB";
            } else {
                maxLabel += "-";
            }
            maxLevelText.setText(maxLabel);

            // While running, the display adds the current run to earlier ones; once stopped or
            // paused only finished runs count.
            long sessionTime = !stopped && !paused ? accumulatedTime + currentSessionTime : accumulatedTime;
            // At zero the label is left as is, so after a reset it keeps "00:00" until the first
            // positive time.
            if (sessionTime > 0) {
                int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(sessionTime);
                // Seconds within the current minute: 125,000 ms gives 2 minutes and 125 - 120 = 5
                // seconds, shown as "02:05".
                int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(sessionTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(sessionTime)));
                String timeLabel = (minutes > 9 ? "" : "0") + minutes + ":" + (seconds > 9 ? "" + seconds : "0" + seconds);
                elapsedText.setText(timeLabel);
            }

            // The cast binds before the division, so 65.7 dB gives 65 / 20 + 1 = 4, 15 dB gives 1
            // and 5 dB gives 0.
            int category = currentDb > 20.0f ? (int) currentDb / 20 + 1 : currentDb >= 10.0f ? 1 : 0;
            updateCategory(category);

            // The dialog gets the smoothed level without the calibration offset, so the offset
            // being edited is not applied twice.
            if (calibrationDialog != null && calibrationDialog.isShowing()) {
                calibrationDialog.onLevelSample(smoothedDb);
            }

            if (showDateTime) {
                currentDate = new Date();
                dateText.setText(dateFormat.format(currentDate));
                timeText.setText(timeFormat.format(currentDate));
            }
        }
    }

    @Override
    protected AdRequest createAdRequest() {
        return super.createAdRequest();
    }

    @Override
    protected AdRequest createDefaultAdRequest() {
        return super.createDefaultAdRequest();
    }

    /**
     * The gradient theme ("0") uses a custom toast layout; the light theme uses the standard
     * toast.
     */
    @Override
    protected void showToast(String text, int length) {
        Toast toast;
        if (themeId.equals("0")) {
            View toastView = getLayoutInflater().inflate(R.layout.action_toast, null, false);
            TextView message = toastView.findViewById(R.id.toast_message);
            message.setText(text);
            toast = new Toast(getApplicationContext());
            toast.setDuration(length);
            toast.setView(toastView);
        } else {
            toast = Toast.makeText(this, text, length);
        }
        toast.show();
    }

    @Override
    protected void onBuyAdBlockMenu() {
        // Launched through premiumLauncher so a 1337 result reaches handleActivityResult and
        // unlocks premium.
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("from_consent", true);
        premiumLauncher.launch(intent);
    }

    @Override
    protected void onAdReady() {
        super.onAdReady();
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                // delayedInitDone limits the init block to a single run, even when this runnable
                // is reposted. It is skipped when onCreate or startMeasuring has already set up
                // the meter.
                if (!layoutReady) {
                    // Until initViews has set layoutReady, the task also schedules itself to run
                    // again one second later.
                    new Handler().postDelayed(this, 1000L);
                }
                if (!delayedInitDone && meter == null) {
                    meter = new SoundMeter(MainActivity.this);
                    dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, MainActivity.this.getResources().getConfiguration().locale);
                    timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, MainActivity.this.getResources().getConfiguration().locale);
                    calibrationOffset = AppPrefsUtil.getPreferences(MainActivity.this).getInt("calibration", 0);
                    MainActivity.this.initSessionTracking();
                    overLevelMonitor = new OverLevelMonitor(MainActivity.this, MainActivity.this);
                    // When initSessionTracking has just requested the microphone, paused is true
                    // and measuring waits for the 566 permission result.
                    if (!paused && overLevelMonitor != null) {
                        startMeasuring();
                    }
                    delayedInitDone = true;
                }
            }
        };
        new Handler().postDelayed(initTask, 1000L);
    }

    /**
     * Removes the rate-us entry that createMenuItems (996, purchased) or showRateUs (1500, not
     * purchased) added.
     */
    public void onRateUsPressed() {
        if (AppPrefsUtil.isPurchased(this)) {
            removeMenuItem(996);
        } else {
            removeMenuItem(1500);
        }
    }

    /**
     * Replaces the 1400 entry with a flagged version and adds a rate-us entry at 1500; premium
     * users get neither.
     */
    public void showRateUs() {
        if (!AppPrefsUtil.isPremium(this)) {
            removeMenuItem(1400);
            addMenuItemAt(1400, createMenuItemWithFlag(R.drawable.menu_rate, R.string.side_menu_rateus, true));
            MenuItem2.MenuItemBuilder rateUs = MenuItem2.MenuItemBuilder.forRateUs(this);
            rateUs.setClosable(false);
            addMenuItemAt(1500, rateUs.build());
        }
    }

    /**
     * Shows the calibration dialog, requesting the microphone first with request 566 if needed;
     * the result handler then reopens it.
     */
    public void showCalibrationDialog(boolean autoShow) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            paused = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 566);
            return;
        }

        (calibrationDialog = new CalibrationDialog(this, autoShow) {

            @Override
            public void showMessage(String message) {
                MainActivity.this.showToast(message, Toast.LENGTH_SHORT);
            }
            
            @Override
            public void onSave(int config) {
                // Saving writes the preference and the field, so the next sample already uses the
                // new offset.
                AppPrefsUtil.getPreferences(getContext()).edit().putInt("calibration", config).commit();
                MainActivity.this.calibrationOffset = config;
            }

            @Override
            public void onCancel() {
                // Cancelling opts out of the automatic calibration dialog shown at start-up and
                // after the 566 permission grant.
                AppPrefsUtil.getPreferences(getContext()).edit().putBoolean("don't show calibration", true).commit();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field stops UpdateUiTask from feeding samples to a closed dialog.
                calibrationDialog = null;
            }
        });
        calibrationDialog.show();
    }

    @Override
    protected void onConsentDismissed() {
        super.onConsentDismissed();
        // Ads are initialised only once the consent form has been dismissed.
        initAds();
    }

    @Override
    protected int getBannerPlaceholderRes() {
        int orientation = getWindowManager().getDefaultDisplay().getRotation();
        // The natural orientation and its 180° flip get splash1, and the quarter turns splash2.
        return (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) ? R.drawable.splash1 : R.drawable.splash2;
    }

    @Override
    protected void onConsentFormReshown() {
        super.onConsentFormReshown();
        // hide only makes the dialog invisible without dismissing it, so the field stays set and
        // the dismiss listener does not run.
        if (calibrationDialog != null) {
            calibrationDialog.hide();
        }
    }

    @Override
    protected ConsentDebugSettings getConsentDebugSettings() {
        // The debug settings are built but not handed back
        new ConsentDebugSettings.Builder(getApplicationContext())
                .setDebugGeography(2)
                .addTestDeviceHashedId("12B1C14942602E814A07B1780834B3D7")
                .addTestDeviceHashedId("A33259911130AF6EE129292860390A83")
                .addTestDeviceHashedId("E3CD264EEE9C9477C2A32F5DF36E2E6B")
                .addTestDeviceHashedId("2F24029068A73867E30C134B0DD9059F")
                .setForceTesting(true)
                .build();
        return null;
    }

    @Override
    protected ConsentInformation getConsentInformation() {
        return UserMessagingPlatform.getConsentInformation(this);
    }

    @Override
    protected DrawerHeaderInfo createSideMenuData() {
        return new DrawerHeaderInfo.DrawerHeaderBuilder(this, R.drawable.manu_header_image, R.string.app_name).build();
    }

    @Override
    protected AdSize getAdSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        float density = metrics.density;
        // Adaptive banner width in dp: 1080 px at density 2.75 gives 392 dp, with at most 90 dp of
        // height.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getInlineAdaptiveBannerAdSize(adWidth, 90);
    }


    /**
     * Builds the side menu on top of the base items; SparseArray orders items by key, so the keys
     * here fix their order. Each key matches a branch in handleMenuAction.
     */
    @Override
    protected SparseArray<MenuItem2> createMenuItems() {
        SparseArray<MenuItem2> items = super.createMenuItems();
        if (items.indexOfKey(1100) >= 0) {
            items.remove(1100);
        }
        // Non-buyers get the remove-ads entry (995); buyers instead get a rate-us entry (996) when
        // the fullscreen feature is on and the cancel flag is unset or true.
        if (!AppPrefsUtil.isPurchased(this)) {
            MenuItem2.MenuItemBuilder removeAds = new MenuItem2.MenuItemBuilder(this, R.drawable.menu_no_ads, R.string.side_menu_remove_ads);
            removeAds.setClosable(true);
            items.put(995, removeAds.build());
        } else if (AppPrefsUtil.isPurchased(this) && isFullscreenFeature() && AppPrefsUtil.getPreferences(this).getBoolean("RATE_US_CANCELED", true)) {
            items.append(996, MenuItem2.MenuItemBuilder.forRateUs(this).build());
        }
        items.put(1050, new MenuItem2.MenuItemBuilder(this, R.drawable.menu_calibration, R.string.main_button_calibrate).setClosable(true).build());
        items.put(1060, new MenuItem2.MenuItemBuilder(this, R.drawable.menu_tutorial, R.string.app_calibration_how_to).build());
        if (items.indexOfKey(1000) >= 0) {
            items.remove(1000);
        }
        items.put(1000, new MenuItem2.MenuItemBuilder(this, R.drawable.menu_settings, R.string.settings_menu_button).setClosable(false).build());
        return items;
    }

    @Override
    protected void setupAdsForLaunch() {
        View banner = findViewById(R.id.main_ad_view_container);
        // Outside fullscreen mode the banner container and placeholder are set to the same fixed
        // height before the base class sets up ads.
        if (banner != null && !AppPrefsUtil.isFullscreen(this)) {
            int targetHeight = getBannerHeightPx();
            banner.getLayoutParams().height = targetHeight;
            View placeholder = findViewById(R.id.main_ad_holder);
            if (placeholder != null) {
                placeholder.getLayoutParams().height = targetHeight;
            }
        }
        super.setupAdsForLaunch();
    }

    @Override
    protected void onRateUsClicked() {
        super.onRateUsClicked();
        // The placeholder is hidden through the UI thread so view changes happen there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.hideAdPlaceholder();
            }
        });
    }

    /**
     * Freezing smoothing holds smoothedDb, and so the displayed level, for as long as the
     * over-level alert is shown.
     */
    @Override
    public void onAlert() {
        smoothingFrozen = true;
    }

    @Override
    public void onAlertHidden() {
        smoothingFrozen = false;
    }

    public void onLowRatePressed() {
        // Replaces the 1400 entry with its unflagged version after a low rating.
        removeMenuItem(1400);
        addMenuItemAt(1400, createMenuItemWithFlag(R.drawable.menu_rate, R.string.side_menu_rateus, false));
    }

    @Override
    protected void onConsentShown() {
        super.onConsentShown();
        // Shows the overlay view that covers the screen while the consent form is up.
        findViewById(R.id.main_overlay_view).setVisibility(View.VISIBLE);
    }

    @Override
    protected String getRateLink() {
        return "market://search?q=pub:\"Acme Apps\"";
    }

    @Override
    protected void onConsentUpdated() {
        super.onConsentUpdated();
        // After a consent update the premium screen is offered; its result goes through
        // handleActivityResult.
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("from_consent", true);
        premiumLauncher.launch(intent);
    }

    @Override
    protected boolean shouldConfirmBackExit() {
        return true;
    }

    /**
     * Routes side menu clicks by the keys set in createMenuItems and showRateUs, after the base
     * class has handled them.
     */
    @Override
    protected void handleMenuAction(int id) {
        super.handleMenuAction(id);
        if (id == 995) {
            Intent intent = new Intent(this, PremiumActivity.class);
            intent.putExtra("from_consent", true);
            premiumLauncher.launch(intent);
        } else if (id == 1400) {
            showAboutScreen();
        } else if (id == 996 || id == 1500) {
            showFeedbackDialog();
        } else if (id == 1000) {
            // Settings also open through premiumLauncher, so a 1337 result from settings runs the
            // same premium-unlocked path.
            Intent intent = new Intent(this, SettingsActivity.class);
            premiumLauncher.launch(intent);
        } else if (id == 1050) {
            showCalibrationDialog(false);
        } else if (id == 1060) {
            // Tries the video app link first and falls back to the web link; if both fail, nothing
            // is shown.
            try {
                openVideo("vnd.youtube:kURiu6fehGA");
            } catch (Exception theEx) {
                try {
                    openVideo("https://www.youtube.com/watch?v=kURiu6fehGA");
                } catch (Exception exMore) {
                }
            }

        }
    }

    @Override
    protected void onPremiumUnlocked() {
        super.onPremiumUnlocked();
        // View changes are posted to the UI thread; the share button becomes visible and the ad
        // holder is removed from layout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAdPlaceholder();
                shareButton.setVisibility(View.VISIBLE);
                View placeholder = findViewById(R.id.main_ad_holder);
                if (placeholder != null) {
                    placeholder.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected boolean isAdBannerHidden() {
        return true;
    }

    @Override
    protected void dismissLoader() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showLoader() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fullscreen About dialog with a version line, a privacy link, a consent settings
     * link and a feedback button.
     */
    public void showAboutScreen() {
        aboutDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.dialog_about);
        try {
            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
            VersionInfo version = MobileAds.getVersion();
            // The version line joins the label, the package versionName, an integer resource, and
            // the ads SDK major and minor version in braces.
            String versionString = getString(R.string.app_version) + " " + pInfo.versionName + "." + getResources().getInteger(R.integer.version_code) + "{" + version.getMajorVersion() + "." + version.getMinorVersion() + "}";
            ((TextView) aboutDialog.findViewById(R.id.about_dialog_text)).setText(versionString);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        aboutDialog.findViewById(R.id.about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aboutDialog != null && aboutDialog.isShowing()) {
                    aboutDialog.dismiss();
                }
            }
        });
        TextView privacyBtn = aboutDialog.findViewById(R.id.about_btn_privacy);
        privacyBtn.setOnClickListener(this::openPrivacyPolicy);
        privacyBtn.setPaintFlags(privacyBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView permitsButton = aboutDialog.findViewById(R.id.about_btn_permits);
        permitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aboutDialog != null && aboutDialog.isShowing()) {
                    aboutDialog.dismiss();
                }
                // Signed-in users get the consent form, which shows the About text dialog when it
                // reports back; others are sent to sign-in first.
                if (AppPrefsUtil.isSignedIn(MainActivity.this)) {
                    if (getConsentManager() != null) 
                        getConsentManager().showConsentFormForced(formError -> showAboutDialog());
                } else {
                        AppPrefsUtil.signIn(MainActivity.this);
                }
            }
        });
        permitsButton.setPaintFlags(permitsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The consent link is hidden when the consent manager reports that privacy options are not
        // required.
        if (!getConsentManager().isPrivacyOptionsRequired()) {
            permitsButton.setVisibility(View.GONE);
        }
        aboutDialog.findViewById(R.id.about_btn_send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appInfo = "App: " + MainActivity.this.getString(R.string.app_name);
                String androidInfo = "Version: " + Build.VERSION.RELEASE;
                String phoneInfo = "Model: " + Build.MODEL;
                try {
                    // If the package lookup fails, the footer just leaves out the app version.
                    appInfo = appInfo + " v." + MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;
                } catch (Exception e) {
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{MainActivity.this.getString(R.string.contact_us_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this.getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------\n" + appInfo + "\n" + androidInfo + "\n" + phoneInfo);
                // A chooser lets the user pick an email app; the body starts with blank lines and
                // a divider above the app, OS and model lines.
                MainActivity.this.startActivity(Intent.createChooser(emailIntent, "Send to AcmeSoft"));
            }
        });
        aboutDialog.setCancelable(true);
        aboutDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8978 is the document request sent by onShareClicked.
        if (requestCode == 8978 && resultCode == RESULT_OK && data != null) {
            // The output stream is opened off the UI thread; the screenshot then starts back on
            // the UI thread. On IOException no screenshot is taken.
            new Thread() {
                @Override
                public void run() {
                    try {
                        outputStream = getContentResolver().openOutputStream(data.getData());
                        runOnUiThread(() -> {
                            startScreenshot();
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    super.run();
                }

                private void startScreenshot() {
                    // The image header is filled from the elapsed, min, average and max labels as
                    // they read when the task starts.
                    ScreenshotTask screenshotTask = new ScreenshotTask(MainActivity.this, getString(R.string.save_screenshot_header, elapsedText.getText(), minLevelText.getText(), avgLevelText.getText(), maxLevelText.getText()), outputStream);
                    screenshotTask.execute(new Void[0]);
                }
            }.start();
        }
        // Every result is also forwarded to the billing manager.
        if (this.billingManager != null) {
            this.billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inflates the layout again for the new configuration and rebinds all view fields, forcing the
     * category label to be rewritten on the next sample.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        categoryIndex = -2;
        setContentView(R.layout.action_main_layout);
        // The banner refresh waits 2 s and is skipped if the activity is finishing by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    refreshBanner();
                }
            }
        }, 2000L);
        initViews();
        if (calibrationDialog != null && calibrationDialog.isShowing()) {
            // Recreate the calibration dialog for the new configuration
            calibrationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    calibrationDialog = new CalibrationDialog(MainActivity.this, ((CalibrationDialog) dialog).saveState()) {
                        @Override
                        public void showMessage(String message) {
                            MainActivity.this.showToast(message, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onSave(int calibrationValue) {
                            AppPrefsUtil.getPreferences(getContext()).edit().putInt("calibration", calibrationValue).commit();
                            MainActivity.this.calibrationOffset = calibrationValue;
                        }

                        @Override
                        public void onCancel() {
                            AppPrefsUtil.getPreferences(getContext()).edit().putBoolean("don't show calibration", true).commit();
                        }
                    };
                    calibrationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog2) {
                            calibrationDialog = null;
                        }
                    });
                    calibrationDialog.show();
                }
            });
            calibrationDialog.dismiss();
        }
        playButton.setImageResource(paused ? R.drawable.play : R.drawable.pause);
        // While paused no samples arrive, so one UI update fills the new views with the kept
        // values.
        if (paused) {
            runOnUiThread(new UpdateUiTask());
        }
    }

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is not called here; the base class's initActivityWithFeatures is called
        // instead, hence the lint suppression.
        super.initActivityWithFeatures(savedInstanceState, 1909, 0, 0);
        addFeature(4096);
        setContentView(R.layout.action_main_layout);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.categoryNames = getResources().getStringArray(R.array.table_categories);
        dialogHandler = new NoOpDialogHandler();
        dialogHandler.show(this);
        initViews();
        initBillingManager();
        // Premium users get the meter at once; others wait for the delayed setup after onAdReady
        // or for startMeasuring's lazy setup.
        if (AppPrefsUtil.isPremium(this)) {
            this.meter = new SoundMeter(this);
            this.dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
            this.timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
            this.calibrationOffset = AppPrefsUtil.getPreferences(this).getInt("calibration", 0);
            initSessionTracking();
            this.overLevelMonitor = new OverLevelMonitor(this, this);
            if (!this.paused) {
                startMeasuring();
            }
            this.initialized = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in initSessionTracking; it is null if that never
        // ran.
        if (rateUsReceiver != null) {
            unregisterReceiver(rateUsReceiver);
        }
    }

    @Override
    protected void onPause() {
        // When the user has paused, sampling is already stopped; paused itself is not changed, so
        // onResume restarts measuring.
        if (!paused) {
            stopMeasuring();
        }
        super.onPause();
    }

    /**
     * Toggles the user's pause, then may show an interstitial on either press.
     */
    public void onPlayPauseToggle(View view) {
        if (paused) {
            paused = false;
            startMeasuring();
        } else {
            paused = true;
            stopMeasuring();
        }
        maybeShowInterstitial();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 567 comes from startMeasuring, 566 from session tracking and the calibration dialog, and
        // 568 leads to sharing. An empty grantResults means the request was interrupted.
        if (requestCode == 567) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog(getString(R.string.denied_permission_msg));
                return;
            }
            // overLevelMonitor is null until delayed init, which then starts measuring itself.
            this.paused = false;
            // overLevelMonitor is null until delayed init, which then starts measuring itself.
            if (this.overLevelMonitor != null) {
                startMeasuring();
            }
        } else if (requestCode == 566) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog(getString(R.string.denied_permission_msg));
                return;
            }
            // The calibration dialog is shown after the grant unless the user has opted out.
            if (!AppPrefsUtil.getPreferences(this).getBoolean("don't show calibration", false)) {
                showCalibrationDialog(true);
            }
            this.paused = false;
            if (this.overLevelMonitor != null) {
                startMeasuring();
            }
        } else if (requestCode == 568) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog(getString(R.string.denied_permission_storage));
                return;
            }
            // Passes null because onShareClicked does not use its view.
            onShareClicked(null);
        }
    }

    public void onRestartClicked(View v) {
        new ConfirmDialog(this) {
            @Override
            public void onConfirm() {
                // Runs only when the user confirms, and may show an interstitial afterwards.
                MainActivity.this.resetMeasurements();
                MainActivity.this.maybeShowInterstitial();
            }

            @Override
            public void onDecline() {
            }
        }.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-premium users return here until consent is finished, so no measuring or preference
        // loading happens before that.
        if (!AppPrefsUtil.isPremium(this) && !getConsentManager().isConsentFinished()) {
            return;
        }
        // Measuring resumes only if the user had not paused and setup has created the monitor.
        this.playButton.setImageResource(this.paused ? R.drawable.play : R.drawable.pause);
        if (!this.paused && this.overLevelMonitor != null) {
            startMeasuring();
        }
        if (AppPrefsUtil.getPreferences(this).getBoolean("keep_screen_on", true)) {
            // The preference defaults to on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Preferences are reloaded on every resume, so changes made in settings take effect on
        // return.
        this.showDateTime = prefs().getBoolean("show_datetime", false);
        this.dateText.setVisibility(this.showDateTime ? View.VISIBLE : View.INVISIBLE);
        this.timeText.setVisibility(this.showDateTime ? View.VISIBLE : View.INVISIBLE);
        applyThemeFromPrefs();
        if (this.overLevelMonitor != null) {
            this.overLevelMonitor.loadPreferences(this);
        }
        this.chartView.loadChartLength(this);
        this.gridView.refreshLabels();
        smoothingFrozen = false;
        dismissLoader();
        // For premium users with an active overlay handler, the ad container is hidden and the ad
        // holder collapsed to zero height.
        if (AppPrefsUtil.isPremium(this) && this.overlayHandler != null) {
            if (this.overlayHandler.isActive()) {
                if (this.adContainer != null) {
                    this.adContainer.setVisibility(View.GONE);
                }
                View adView = findViewById(R.id.main_ad_holder);
                if (adView != null) {
                    adView.getLayoutParams().height = 0;
                }
                this.hideAdPlaceholder();
            }
        }
    }

    public void onShareClicked(View view) {
        // The file name carries a GMT timestamp; the result returns to onActivityResult with
        // request 8978.
        Date currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
        DateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyy_HH-mm-ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = simpleDateFormat.format(currentDate);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + "_" + formattedDate + ".jpg");
        startActivityForResult(intent, 8978);
    }

    @Override
    protected void hideAdPlaceholder() {
        super.hideAdPlaceholder();
        // Besides the base behaviour, removes the main placeholder and makes the title clickable.
        View adHolder = findViewById(R.id.main_ad_placeholder);
        if (adHolder != null) {
            adHolder.setVisibility(View.GONE);
        }
        View titleView = findViewById(R.id.main_layout_title);
        if (titleView != null) {
            titleView.setClickable(true);
        }
    }

    /**
     * Runs on the Timer thread every 150 ms; it updates the measurement fields and hands drawing
     * to the UI thread through UpdateUiTask.
     */
    private class SampleTimerTask extends TimerTask {

        @Override
        public void run() {
            meter.sample();
            if (!smoothingFrozen) {
                // The meter level is shifted up by 95 before smoothing; the -40 cut-off in
                // smoothValue applies to the shifted value.
                smoothedDb = (float) smoothValue(meter.getLevel() + 95.0, smoothedDb, 0.5);
            }
            // Because of the abs, currentDb is at least calibrationOffset; smoothed 55 with offset
            // -3 gives 52. The test below fails only when the offset is -40 or lower.
            currentDb = calibrationOffset + Math.abs(smoothedDb);

            if (currentDb > -40.0f) {
                // The first five samples are skipped before min/max/avg tracking starts
                if (sampleCount == 5) {
                    maxDb = currentDb;
                    minDb = currentDb;
                    avgDb = currentDb;
                    sampleCount++;
                } else if (sampleCount > 5) {
                    if (currentDb > maxDb) {
                        maxDb = currentDb;
                    }
                    if (currentDb < minDb) {
                        minDb = currentDb;
                    }
                    // This is an incremental mean over the tracked samples, sampleCount - 5 so far.
                    // For example, avg 60 with sampleCount 7 and a new 63 gives (120 + 63) / 3 = 61.
                    avgDb = ((avgDb * (sampleCount - 5)) + currentDb) / (sampleCount - 4);
                    sampleCount++;
                } else {
                    sampleCount++;
                }
                // Current run length since startMeasuring set startTime.
                currentSessionTime = System.currentTimeMillis() - startTime;
                runOnUiThread(new UpdateUiTask());
                long sessionTime = !stopped && !paused ? accumulatedTime + currentSessionTime : accumulatedTime;
                // The chart and monitor get the time since the previous sample, so a session time
                // of 3,150 after 3,000 passes 150; zero or negative gaps are passed as 0.
                long elapsed = sessionTime - lastChartTime;
                lastChartTime = sessionTime;
                if (chartView != null) {
                    chartView.addSample(currentDb, elapsed > 0 ? elapsed : 0.0f);
                }
                if (overLevelMonitor != null) {
                    overLevelMonitor.addSample((int) currentDb, elapsed > 0 ? elapsed : 0.0f);
                }
            }
            runOnUiThread(new UpdateUiTask());
        }
    }
}
