package ads.consent;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

/**
 * Stand-in for the maker's app library, whose services cannot be reached here: activities
 * register with it and it keeps nothing.
 */
public final class AppLib {
    private AppLib() {
    }

    public static void register(Activity activity) {
    }

    public static void onConfigurationChanged(Application application, Configuration configuration) {
    }
}
