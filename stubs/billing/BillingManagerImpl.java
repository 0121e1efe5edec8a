package billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the store's billing service, which cannot be reached here. It answers unpaid:
 * a product counts as owned only after a test's own call to {@link BillingHelper#setOwned}.
 * Products load, with no price, 300 ms after they are asked for, as from a store; a purchase is only counted, and leaves the product unpaid.
 */
public class BillingManagerImpl implements BillingManager {
    private BillingListener listener;
    private int purchaseRequests;

    @Override
    public void connect(Activity activity) {
    }

    @Override
    public void query(Product product, BillingListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onProductLoaded(product), 300);
    }

    @Override
    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadProduct(Product product, Activity activity) {
        if (listener != null) {
            query(product, listener);
        }
    }

    @Override
    public void purchase() {
        purchaseRequests++;
    }

    @Override
    public void purchase(Product product, PurchaseListener listener) {
        purchaseRequests++;
    }

    public int getPurchaseRequests() {
        return purchaseRequests;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
