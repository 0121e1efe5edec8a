package com;

/**
 * Stand-in for the ad loader that the code calls where it would load or show an ad: it does
 * nothing.
 */
public final class PinkiePie {
    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
