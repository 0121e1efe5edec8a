package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is requested or shown.
 */
public class VersionInfo {
    private final int major;
    private final int minor;

    /**
     * This takes no micro version, unlike the SDK's three-part VersionInfo.
     */
    public VersionInfo(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajorVersion() {
        return major;
    }

    public int getMinorVersion() {
        return minor;
    }
}
