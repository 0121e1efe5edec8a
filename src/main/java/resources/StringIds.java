/*
 * Constants for the app's string resource ids in two sets: descriptive names, then a4u_ aliases
 * that reuse the same ints. Code using either set resolves to identical text, so changing a
 * resource reference in the first set changes every alias built on it. appTitle, rateUrl and
 * storeUrl are the resources AppConfig reads for the app name, the rate link and the share link.
 */
package resources;

import com.rennenia.soundmeter.R;

public final class StringIds {
    public static final int billingUnavailable = R.string.billing_unavailable;
    public static final int pleaseWait = R.string.please_wait;
    public static final int rateUrl = R.string.rate_url;
    public static final int marketNotFound = R.string.market_not_found;
    public static final int appTitle = R.string.app_name;
    public static final int menuPremium = R.string.menu_premium;
    public static final int menuRemoveAds = R.string.menu_remove_ads;
    public static final int menuRate = R.string.menu_rate;
    public static final int menuSettings = R.string.menu_settings;
    public static final int menuAbout = R.string.menu_about;
    public static final int storeUrl = R.string.store_url;
    public static final int samsungStoreMissing = R.string.samsung_store_missing;
    public static final int amazonStoreMissing = R.string.amazon_store_missing;
    public static final int storeMissing = R.string.store_missing;
    public static final int storeErrorTitle = R.string.store_error_title;
    public static final int pressBackAgain = R.string.press_back_again;
    public static final int adFreeTitle = R.string.ad_free_title;
    public static final int adFreeMessage = R.string.ad_free_message;

    /**
     * The store-missing messages and their title map onto the alias names one to one.
     */
    public static final int a4u_samsung_alert = samsungStoreMissing;
    public static final int a4u_amazon_alert = amazonStoreMissing;
    public static final int a4u_developer_alert = storeMissing;
    public static final int a4u_developer_alert_title = storeErrorTitle;
    /**
     * Both store URL aliases share store_url, so they always give the same text.
     */
    public static final int a4u_google_play_url = storeUrl;
    public static final int a4u_google_play_full_url = storeUrl;
    public static final int a4u_billing_not_supported = billingUnavailable;
    public static final int a4u_purchase_started = pleaseWait;
    /**
     * The drawer item aliases reuse menu titles: main menu shows menu_premium, buy shows
     * menu_remove_ads, and more apps shows menu_rate.
     */
    public static final int a4u_drawer_item_main_menu = menuPremium;
    public static final int a4u_drawer_item_buy = menuRemoveAds;
    public static final int a4u_drawer_item_more_apps = menuRate;
    /**
     * The one alias with its own resource, side_menu_rateus, which MenuItemBuilder.forRateUs also
     * uses as its title.
     */
    public static final int a4u_drawer_item_rate = R.string.side_menu_rateus;
    public static final int a4u_drawer_item_other_games = menuAbout;
    public static final int a4u_back_pressed_again_2_finish = pressBackAgain;
    public static final int a4u_premium_thanks_title = adFreeTitle;
    public static final int a4u_premium_thanks_message = adFreeMessage;
    public static final int a4u_app_name = appTitle;

    private StringIds() {
    }
}
