/*
 * Holds the app's permission name as a compile-time constant.
 */
package com.peldelio.gosteelers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.peldelio.gosteelers.permission.C2D_MESSAGE";
    }
}
