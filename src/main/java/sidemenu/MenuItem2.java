/*
 * Immutable side menu entry built only through MenuItemBuilder, which collects a context, icon and
 * title ids, and a premium flag. MenuAdapter reads the package-private fields to draw each row.
 */
package sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.rennenia.soundmeter.R;

/**
 * An entry of the side menu: icon and title; a premium entry is highlighted.
 */
public class MenuItem2 {
    final Drawable icon;
    final CharSequence title;
    final boolean premium;

    private MenuItem2(MenuItemBuilder builder) {
        // The icon and title are resolved from the builder's context when build runs, so the item
        // holds the drawable and text rather than the ids.
        icon = ContextCompat.getDrawable(builder.context, builder.icon);
        title = builder.context.getText(builder.title);
        premium = builder.premium;
    }

    public static class MenuItemBuilder {
        private final Context context;
        private final int icon;
        private final int title;
        private boolean premium;
        private boolean closable = true;

        public MenuItemBuilder(Context context, int icon, int title) {
            this.context = context;
            this.icon = icon;
            this.title = title;
        }

        public static MenuItemBuilder forRateUs(Context context) {
            // Rate-us entry with the menu_rate icon, the side_menu_rateus title and premium
            // highlighting.
            return new MenuItemBuilder(context, R.drawable.menu_rate, R.string.side_menu_rateus).setPremium(true);
        }

        public MenuItemBuilder setPremium(boolean premium) {
            this.premium = premium;
            // The setters return the builder for chaining; premium defaults to false.
            return this;
        }

        public MenuItemBuilder setClosable(boolean closable) {
            this.closable = closable;
            return this;
        }

        public MenuItem2 build() {
            return new MenuItem2(this);
        }
    }
}
