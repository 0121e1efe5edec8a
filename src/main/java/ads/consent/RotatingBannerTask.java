/*
 * Timer task that advances the controller's rotating banner. Each run on the timer thread posts
 * showBanner to the UI thread, which picks the next BannerItem with the shared bannerIndex and
 * wires its tap to the item's action plus an analytics event.
 */
package ads.consent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.res.ViewIds;

import java.util.TimerTask;

class RotatingBannerTask extends TimerTask {
    final BannerConsentController controller;
    final Activity activity;

    RotatingBannerTask(BannerConsentController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void run() {
        // With a null activity the task stops the controller's shared static timer instead of
        // drawing.
        if (activity != null) {
            activity.runOnUiThread(() -> showBanner(activity));
        } else {
            BannerConsentController.rotationTimer.cancel();
            BannerConsentController.rotationTimer.purge();
            BannerConsentController.rotationTimer = null;
        }
    }

    /**
     * index was captured when the image was set, so the tap runs the action of the banner on
     * screen, then logs that item's label.
     */
    private void onBannerTapped(int index, View view) {
        controller.banners.get(index).action.run();
        if (controller.analytics != null) {
            controller.analytics.sendEvent("SampleAds", "BannerClick", controller.banners.get(index).trackLabel, 1L);
        }
    }

    private void showBanner(Activity activity) {
        if (activity == null) return;
        RelativeLayout layout = activity.findViewById(ViewIds.banner_container);
        if (layout == null) return;
        // The image view is created once and reused on later ticks; only its picture and tap
        // handler change.
        if (controller.bannerView == null) {
            controller.bannerView = new ImageView(activity);
            controller.bannerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(controller.bannerView);
            controller.bannerView.setVisibility(View.VISIBLE);
        }
        try {
            // Modulo wraps the ever-growing static counter, e.g. 5 % 4 = 1. An empty list makes it
            // throw ArithmeticException, which the catch prints, leaving the view unchanged.
            int index = BannerConsentController.bannerIndex % controller.banners.size();
            controller.bannerView.setImageResource(controller.banners.get(index).imageRes);
            controller.bannerView.setOnClickListener(view -> onBannerTapped(index, view));
            BannerConsentController.bannerIndex++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
