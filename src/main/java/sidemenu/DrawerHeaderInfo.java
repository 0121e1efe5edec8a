/*
 * Immutable data for the side menu header: background color, title text and color, icon, and title
 * size. Instances come only from DrawerHeaderBuilder, since the constructor is private. The
 * builder stores a context with icon and title resource ids and resolves them when build runs.
 */
package sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.rennenia.soundmeter.R;

/**
 * What the side menu's header shows. A title size of -1 keeps the layout's size.
 */
public class DrawerHeaderInfo {
    private final int backgroundColor;
    private final CharSequence title;
    private final int titleColor;
    private final Drawable icon;
    private final float titleSize;

    private DrawerHeaderInfo(int backgroundColor, CharSequence title, int titleColor, Drawable icon, float titleSize) {
        this.backgroundColor = backgroundColor;
        this.title = title;
        this.titleColor = titleColor;
        this.icon = icon;
        this.titleSize = titleSize;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public static class DrawerHeaderBuilder {
        private final Context context;
        private final int icon;
        private final int title;

        public DrawerHeaderBuilder(Context context, int icon, int title) {
            this.context = context;
            this.icon = icon;
            this.title = title;
        }

        /**
         * The background and title colors are fixed to the side_menu_header and text_light
         * resources; only the icon and title come from the caller. Each build reads the resources
         * again and returns a new instance.
         */
        public DrawerHeaderInfo build() {
            return new DrawerHeaderInfo(ContextCompat.getColor(context, R.color.side_menu_header), context.getText(title),
                    ContextCompat.getColor(context, R.color.text_light), ContextCompat.getDrawable(context, icon), -1);
        }
    }
}
