package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import ads.consent.Purchase;
import common.ProductIds;

/**
 * Stand-in for the store's billing service, which cannot be reached here. It answers unpaid:
 * a product counts as owned only after a test's own call to {@link BillingHelper#setOwned}.
 * connect() reports the state of each product; a purchase request connects again, so nothing
 * is bought.
 */
public class BillingHelper {
    private static final Map<String, String> owned = new HashMap<>();

    private final ProductIds productIds;
    private final BillingListener listener;

    private BillingHelper(ProductIds productIds, BillingListener listener) {
        this.productIds = productIds;
        this.listener = listener;
    }

    /**
     * For tests only: marks a product owned, bought at the given price.
     */
    public static synchronized void setOwned(String productId, String price) {
        owned.put(productId, price);
    }

    public static synchronized void clearOwned() {
        owned.clear();
    }

    private static synchronized String priceOf(String productId) {
        return owned.get(productId);
    }

    public void prepare() {
    }

    public void connect() {
        if (listener == null) {
            return;
        }
        listener.onSetupFinished(true);
        for (String id : new String[]{productIds.getAdFreeId(), productIds.getPremiumId(), productIds.getPromoId()}) {
            String price = priceOf(id);
            listener.onProductStateChanged(id, price != null);
            if (price != null) {
                listener.onPurchaseCompleted(new Purchase(id, price));
            }
        }
    }

    public void disconnect() {
    }

    public void purchase(Activity activity) {
        request();
    }

    public void purchasePremium(Activity activity) {
        request();
    }

    private void request() {
        if (listener != null) {
            listener.onPurchaseRequested();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public interface BillingListener {
        void onSetupFinished(boolean success);

        void onProductStateChanged(String productId, boolean active);

        void onPurchaseCompleted(Purchase purchase);

        void onPurchaseRequested();
    }

    public static class BillingBuilder {
        private final ProductIds productIds;
        private BillingListener listener;

        public BillingBuilder(Context context, ProductIds productIds) {
            this.productIds = productIds;
        }

        public BillingBuilder setListener(BillingListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingHelper build() {
            return new BillingHelper(productIds, listener);
        }
    }
}
