/*
 * Constants for the base window, the side menu header and footer, and the loader dialog layouts;
 * each a4u_ alias holds the same int as a named constant above it.
 */
package resources;

import com.rennenia.soundmeter.R;

public final class LayoutIds {
    public static final int baseLayout = R.layout.base_layout;
    public static final int sideMenuFooter = R.layout.side_menu_footer;
    public static final int sideMenuHeader = R.layout.side_menu_header;
    public static final int loaderDialog = R.layout.loader_dialog;

    /**
     * base_layout is the window holding the consent and banner views listed in both ViewIds
     * classes.
     */
    public static final int a4u_activity_app = baseLayout;
    public static final int a4u_drawer_footer_view = sideMenuFooter;
    public static final int a4u_drawer_header = sideMenuHeader;
    public static final int a4u_dialog_save_layout = loaderDialog;

    private LayoutIds() {
    }
}
