package billing;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the store's billing service, which cannot be reached here. It answers unpaid:
 * a product counts as owned only after a test's own call to {@link BillingHelper#setOwned}.
 */
public interface BillingManager {
    void connect(Activity activity);

    void query(Product product, BillingListener listener);

    void setListener(BillingListener listener);

    void loadProduct(Product product, Activity activity);

    void purchase();

    void purchase(Product product, PurchaseListener listener);

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
