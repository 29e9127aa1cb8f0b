/*
 * Integer codes for the kinds of ad; NONE is zero.
 */
package com.ixlerel.dev30189.app171521;

/**
 * Kinds of ad a helper serves.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
