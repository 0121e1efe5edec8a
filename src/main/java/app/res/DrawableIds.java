/*
 * Constants for the banner drawables in plain and premium variants, a more-apps banner, and the
 * primary and secondary button backgrounds. The private constructor prevents instances.
 */
package app.res;

import com.rennenia.soundmeter.R;

public final class DrawableIds {
    public static final int banner_bike = R.drawable.banner_bike;
    public static final int banner_ski = R.drawable.banner_ski;
    public static final int banner_more_apps = R.drawable.banner_more_apps;
    public static final int banner_premium = R.drawable.banner_premium;
    public static final int banner_ski_premium = R.drawable.banner_ski_premium;
    public static final int banner_bike_premium = R.drawable.banner_bike_premium;
    public static final int bg_button_primary = R.drawable.bg_button_primary;
    public static final int bg_button_secondary = R.drawable.bg_button_secondary;

    private DrawableIds() {
    }
}
