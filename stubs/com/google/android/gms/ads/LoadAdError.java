package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is requested or shown.
 */
public class LoadAdError extends AdError {
    /**
     * The responseInfo argument is dropped, while the SDK keeps it for getResponseInfo.
     */
    public LoadAdError(int code, String message, String domain, AdError cause, Object responseInfo) {
        super(code, message, domain, cause);
    }
}
