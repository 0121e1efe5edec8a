/*
 * Runnable that, when run, calls ActivityConsentListener.accessShowLoader on the listener fixed at
 * construction; it keeps no other state.
 */
package app.base;

/**
 * Shows the loader while consent is requested.
 */
class FormDismissedTask implements Runnable {
    private final ActivityConsentListener listener;

    FormDismissedTask(ActivityConsentListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ActivityConsentListener.accessShowLoader(listener);
    }
}
