/*
 * Exposes one permission name as a nested string constant, joined from two literals.
 */
package com.pelvevan.dummy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvevan.slugterra" + ".permission.C2D_MESSAGE";
    }
}
