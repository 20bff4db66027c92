package com.zentaria.ipdoor;

/**
 * Permission name constants declared by this package, usable as strings in permission checks.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission used by c2dm.
         */
        public static final java.lang.String C2D_MESSAGE="com.zentaria.ipdoor.permission.C2D_MESSAGE";
    }
}
