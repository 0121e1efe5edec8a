package app.meter;

/**
 * OverLevelMonitor posts onAlertHidden 300 ms after each onAlert.
 */
public interface OverLevelListener {

	/**
	 * Called on noise alert.
	 */
	void onAlert();
	
	/**
	 * Called shortly after {@link #onAlert()}.
	 */
	void onAlertHidden();

}
