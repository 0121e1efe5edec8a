package app.meter;

import android.content.Context;

/**
 * No operation {@link OverlayHandler} calls to it are ignored and
 * {@link #isActive() active} state is always false.
 */
public class NoOpOverlayHandler implements OverlayHandler {

	/**
	 * context is never read, so passing null causes no error.
	 */
	@Override
	public void show(Context context) {
		// Does nothing.
	}

	@Override
	public boolean isActive() {
		return false;
	}

}
