/*
 * Singleton that turns the app's resources into configuration values: link and text strings,
 * product ids, ad settings and drawable ids. Every getter reads its resource anew through the
 * stored application context, so each call returns a fresh object or string and nothing else is
 * cached. Callers get the instance from getInstance, and any context may be passed to it.
 */
package common;

import android.content.Context;

import adsupport.AdConfigKey;

import com.rennenia.soundmeter.R;

/**
 * The app's configuration, read from its resources.
 */
public class AppConfig {
    private static AppConfig instance;
    private final Context context;

    private AppConfig(Context context) {
        this.context = context;
    }

    public static synchronized AppConfig getInstance(Context context) {
        // The stored context is always an application context, so calls from different activities
        // share one instance; a new instance is built only when the application context differs
        // from the stored one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    private String text(int id) {
        return context.getString(id);
    }

    /**
     * 0 lets billing run; updates run below 2.
     */
    public byte getAdState() {
        // The cast keeps only the low 8 bits of the integer resource: 1 stays 1, but 300 becomes
        // 44 and 200 becomes -56.
        return (byte) context.getResources().getInteger(R.integer.ad_state);
    }

    public ProductIds getProductIds() {
        return new ProductIds(text(R.string.product_ad_free), text(R.string.product_premium), text(R.string.product_promo));
    }

    public AdConfigKey getBannerSettings() {
        // Both ad settings use provider "AM" and a 10000 ms (10 s) refresh delay; only the unit id
        // comes from resources.
        return new AdConfigKey("AM", "BN", text(R.string.config_banner_unit), 10000L);
    }

    public AdConfigKey getInterstitialSettings() {
        return new AdConfigKey("AM", "IN", text(R.string.config_interstitial_unit), 10000L);
    }

    public int getBannerPlaceholder() {
        return R.drawable.banner_placeholder;
    }

    public int getSideMenuIcon() {
        return R.drawable.side_menu_icon;
    }

    public String getAppName() {
        return text(R.string.app_name);
    }

    public String getBrandName() {
        return text(R.string.config_brand);
    }

    public String getRateLink() {
        return text(R.string.rate_url);
    }

    public String getStoreLink() {
        return text(R.string.config_store_link);
    }

    public String getShareLink() {
        return text(R.string.store_url);
    }

    /**
     * Reads the same config_store_link resource as getStoreLink, so the two links are always
     * equal.
     */
    public String getMoreAppsLink() {
        return text(R.string.config_store_link);
    }

    public String getRedirectLink() {
        return text(R.string.config_redirect_link);
    }

    public String getPrivacyLink() {
        return text(R.string.config_privacy_link);
    }

    public String getTermsLink() {
        return text(R.string.config_terms_link);
    }

    public String getAboutLink() {
        return text(R.string.config_about_link);
    }

    public String getSupportEmail() {
        return text(R.string.contact_us_email);
    }

    public String getPromoText() {
        return text(R.string.config_promo_text);
    }
}
