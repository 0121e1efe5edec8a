package app.meter;

import android.content.Context;

/**
 * No operation {@link DialogHandler}; calls to it are ignored.
 */
public class NoOpDialogHandler implements DialogHandler {

	/**
	 * context is never read, so passing null causes no error.
	 */
	@Override
	public void show(Context context) {
		// Does nothing.
	}

}
