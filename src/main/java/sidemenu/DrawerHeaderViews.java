/*
 * Mutable holder for the header's container, title and icon views.
 */
package sidemenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerHeaderViews {
    public View container;
    public TextView title;
    public ImageView icon;
}
