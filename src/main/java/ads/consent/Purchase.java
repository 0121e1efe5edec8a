/*
 * Immutable record of a product id and its price text as the constructor received them; both
 * values are only read afterwards.
 */
package ads.consent;

/**
 * A product the user owns, as the billing service reports it.
 */
public class Purchase {
    private final String productId;
    private final String price;

    public Purchase(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
