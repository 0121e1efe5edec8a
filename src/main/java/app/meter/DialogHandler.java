/*
 * Callback that shows a dialog using the context it is given.
 */
package app.meter;

import android.content.Context;

public interface DialogHandler {

	void show(Context context);
}
