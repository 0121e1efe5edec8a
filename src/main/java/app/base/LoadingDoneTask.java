/*
 * Runnable that, when run, calls ActivityConsentListener.accessHideLoader on the listener fixed at
 * construction; it keeps no other state.
 */
package app.base;

/**
 * Hides the loader once the consent request has loaded.
 */
class LoadingDoneTask implements Runnable {
    private final ActivityConsentListener listener;

    LoadingDoneTask(ActivityConsentListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ActivityConsentListener.accessHideLoader(listener);
    }
}
