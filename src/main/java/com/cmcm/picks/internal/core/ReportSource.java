/*
 * Integer tags only: 1 for a network result, 2 for a cached one.
 */
package com.cmcm.picks.internal.core;

/** Where a picks result came from, as reported with it. */
public final class ReportSource {
    public static final int NETWORK = 1;
    public static final int CACHE = 2;
}
