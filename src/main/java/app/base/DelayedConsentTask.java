/*
 * Runnable that, when run, calls ActivityConsentListener.accessConsentSafety on the listener fixed
 * at construction; it holds no other state.
 */
package app.base;

/**
 * Enables ads if the consent flow has not reported its end 3 s after an update.
 */
class DelayedConsentTask implements Runnable {
    private final ActivityConsentListener listener;

    DelayedConsentTask(ActivityConsentListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ActivityConsentListener.accessConsentSafety(listener);
    }
}
