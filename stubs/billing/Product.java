package billing;

/**
 * Stand-in for the store's billing service, which cannot be reached here. It answers unpaid:
 * a product counts as owned only after a test's own call to {@link BillingHelper#setOwned}.
 */
public class Product {
    public final String productId;
    public String price = "";

    public Product(String productId) {
        this.productId = productId;
    }
}
