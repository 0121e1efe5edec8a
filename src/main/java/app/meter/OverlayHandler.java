/*
 * Contract for showing an overlay from a Context and reporting whether it is active.
 */
package app.meter;

import android.content.Context;

public interface OverlayHandler {
	
	void show(Context context);
	
	boolean isActive();
}
