/*
 * Exposes the C2D_MESSAGE permission name as a constant for this package.
 */
package com.appodeal.adcolony.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvevan.slugterra.permission.C2D_MESSAGE";
    }
}
