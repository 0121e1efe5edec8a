/*
 * Constants for the side menu and banner drawable ids, followed by a4u_ aliases that hold the same
 * ints. Two aliases, a4u_menu_more_games and a4u_menu_rate_us, both give menu_rate.
 */
package resources;

import com.rennenia.soundmeter.R;

public final class DrawableIds {
    public static final int sideMenuIcon = R.drawable.side_menu_icon;
    public static final int bannerPlaceholder = R.drawable.banner_placeholder;
    public static final int menuPremium = R.drawable.menu_premium;
    public static final int menuRemoveAds = R.drawable.menu_no_ads;
    public static final int menuRate = R.drawable.menu_rate;
    public static final int menuSettings = R.drawable.menu_settings;
    public static final int menuAbout = R.drawable.menu_about;

    /**
     * banner_placeholder and side_menu_icon are the same drawables that AppConfig returns from
     * getBannerPlaceholder and getSideMenuIcon.
     */
    public static final int a4u_ad_vertical_unavailable = bannerPlaceholder;
    public static final int a4u_menu_home = menuPremium;
    public static final int a4u_menu_remove_ads = menuRemoveAds;
    public static final int a4u_menu_more_games = menuRate;
    public static final int a4u_menu_rate_us = menuRate;
    public static final int a4u_menu_exit = menuAbout;
    public static final int a4u_drawer_header_logo = sideMenuIcon;

    private DrawableIds() {
    }
}
