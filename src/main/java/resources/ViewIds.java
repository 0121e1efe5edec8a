/*
 * Constants for thirteen view ids, followed by aliases that hold the same ints under other names,
 * so code using either naming finds the same view. Similar-looking aliases can point at different
 * views: fl_footer_container is rate_button, while llFooterContainer is side_menu_footer and
 * vFooterHolder is side_menu_footer_layout.
 */
package resources;

import com.rennenia.soundmeter.R;

/**
 * View ids of the base activities' window (layout base_layout). BaseActivity and BaseActivity2
 * name the same views differently.
 */
public final class ViewIds {
    public static final int content = R.id.content;
    public static final int drawerLayout = R.id.drawer_layout;
    public static final int sideMenuImage = R.id.side_menu_image;
    public static final int sideMenuList = R.id.side_menu_list;
    public static final int sideMenuFooter = R.id.side_menu_footer;
    public static final int sideMenuFooterLayout = R.id.side_menu_footer_layout;
    public static final int rateButton = R.id.rate_button;
    public static final int headerContainer = R.id.header_container;
    public static final int headerTitle = R.id.header_title;
    public static final int headerIcon = R.id.header_icon;
    public static final int bannerContainer = R.id.banner_container;
    public static final int bannerImage = R.id.banner_image;
    public static final int splashImage = R.id.splash_image;

    public static final int flContent = content;
    public static final int dlDrawer = drawerLayout;
    public static final int lvMenu = sideMenuList;
    public static final int llFooterContainer = sideMenuFooter;
    public static final int vFooterHolder = sideMenuFooterLayout;
    public static final int fl_footer_container = rateButton;
    public static final int vHeaderHolder = headerContainer;
    public static final int tvHeaderTitle = headerTitle;
    public static final int ivHeaderLogo = headerIcon;
    /**
     * This is the same banner_container resource as app.res.ViewIds.banner_container.
     */
    public static final int a4uadview = bannerContainer;
    public static final int ivAdImage = bannerImage;
    /**
     * reward refers to the splash image view.
     */
    public static final int reward = splashImage;

    private ViewIds() {
    }
}
