package app.base;

/**
 * An activity with a background sound: the base activities start it while the window has focus
 * and stop it when the activity leaves the screen.
 */
public interface ConfigurableActivity {

    /**
     * @return the raw resource id of the sound.
     */
    int getSoundConfig();
}
