/*
 * Relays consent controller callbacks into the host BaseActivity2, whose package-private fields
 * (consentDialogFinished, consentDialogFinishedDelayed, consentFormPending, exaAdsActive,
 * onCreateFinished) and hooks carry consent state between this class and the activity's lifecycle.
 * Form-dismissed and loading-done callbacks move their work onto the UI thread. The static access
 * methods let code outside an instance reach the private loader and safety steps.
 */
package app.base;

import ads.consent.BannerConsentController;

import android.os.Handler;
import android.util.Log;
import android.view.View;

class ActivityConsentListener implements BannerConsentController.ConsentListener {
    final BaseActivity2 host;

    ActivityConsentListener(BaseActivity2 host) {
        this.host = host;
    }

    public static void accessHideLoader(ActivityConsentListener listener) {
        listener.hideLoader();
    }

    public static void accessShowLoader(ActivityConsentListener listener) {
        listener.showLoaderTask();
    }

    public static void accessConsentSafety(ActivityConsentListener listener) {
        listener.onConsentSafety();
    }

    // Enables ads if the consent flow has not reported its end by itself
    private void onConsentSafety() {
        // onConsentUpdated sets consentDialogFinished once readiness has been signalled, so this
        // check keeps onAdReady from being called a second time.
        if (!host.consentDialogFinished) {
            host.adsManager.setConsentFinished(true);
            host.onAdReady();
        }
        Log.d("Applib 268", "onConsentDialogFinish: safety circuit: onConsentDialogFinishCalled = " + host.consentDialogFinished);
    }

    private void hideLoader() {
        host.dismissLoader();
    }

    private void showLoaderTask() {
        host.showLoader();
    }

    @Override
    public void onFormShown() {
        host.onConsentShown();
    }

    @Override
    public void onFormDismissed() {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        host.runOnUiThread(new FormDismissedTask(this));
    }

    @Override
    public void onAdsRequested() {
        host.refreshBanner();
        host.onConsentDismissed();
    }

    @Override
    public void onLoadingDone() {
        host.runOnUiThread(new LoadingDoneTask(this));
    }

    @Override
    public void onPrivacyChanged(boolean agree) {
        host.onConsentUpdated();
        // A refusal only marks the form as pending; the host's onResume shows the form again on
        // the next resume while consent mode 4096 is on and the form is not loaded.
        if (!agree) {
            host.consentFormPending = true;
        } else if (host.adsManager != null) {
            host.adsManager.setConsentFinished(true);
        }
    }

    @Override
    public void onBannerClosed() {
        // Clearing the pending flag keeps onResume from reshowing the form before the ad-free
        // purchase path starts.
        host.consentFormPending = false;
        host.onBuyAdBlockMenu();
    }

    @Override
    public void onConsentUpdated(boolean setupAdsImmediately) {
        // When ads may be set up at once, readiness waits for onStart if it has not run yet, and a
        // delayed task follows after 3000 ms; after the form, consent finishes at once.
        if (setupAdsImmediately) {
            host.consentDialogFinishedDelayed = true;
            if (host.onCreateFinished) {
                host.onAdReady();
                host.consentDialogFinished = true;
            }
            // new Handler() binds to the calling thread's looper, so this callback must arrive on
            // a thread that has one.
            new Handler().postDelayed(new DelayedConsentTask(this), 3000L);
        } else {
            host.consentDialogFinishedDelayed = false;
            host.adsManager.setConsentFinished(true);
            host.onAdReady();
            host.consentDialogFinished = true;
        }
        Log.d("Applib 268", "onConsentDialogFinish: isConsentDialogFinishedDelayed = " + host.consentDialogFinishedDelayed);
        if (host.exaAdsActive) {
            host.adsManager.startBanner(host, host.getAdType());
            host.adsManager.setBannerVisibility(View.VISIBLE);
        }
        if (host.adsManager.canRequestAds()) {
            host.refreshBanner();
        }
    }
}
