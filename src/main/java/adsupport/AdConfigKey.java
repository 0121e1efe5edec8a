/*
 * Immutable ad settings with public final fields, filled by AppConfig's banner and interstitial
 * getters; nothing checks the values, so any string or delay is accepted.
 */
package adsupport;

/**
 * Where an ad comes from: provider ("AM" is the only one that loads), type ("BN" banner, "IN"
 * interstitial), unit id and refresh delay in ms.
 */
public class AdConfigKey {
    public final String provider;
    public final String type;
    public final String unitId;
    public final long delay;

    public AdConfigKey(String provider, String type, String unitId, long delay) {
        this.provider = provider;
        this.type = type;
        this.unitId = unitId;
        this.delay = delay;
    }
}
