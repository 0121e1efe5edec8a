/*
 * Immutable holder of three store product ids (ad-free, premium and promo), which
 * AppConfig.getProductIds builds fresh from string resources on every call.
 */
package common;

/**
 * The store ids of the products the app sells.
 */
public class ProductIds {
    private final String adFreeId;
    private final String premiumId;
    private final String promoId;

    public ProductIds(String adFreeId, String premiumId, String promoId) {
        this.adFreeId = adFreeId;
        this.premiumId = premiumId;
        this.promoId = promoId;
    }

    public String getAdFreeId() {
        return adFreeId;
    }

    public String getPremiumId() {
        return premiumId;
    }

    public String getPromoId() {
        return promoId;
    }
}
