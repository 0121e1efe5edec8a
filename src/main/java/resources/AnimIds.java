/*
 * Holds the splash_fade animation id, also reachable through the a4u_activity_open_animator alias.
 */
package resources;

import com.rennenia.soundmeter.R;

public final class AnimIds {
    public static final int splashFade = R.anim.splash_fade;
    public static final int a4u_activity_open_animator = splashFade;

    private AnimIds() {
    }
}
