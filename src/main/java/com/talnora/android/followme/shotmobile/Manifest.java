/*
 * Exposes a single permission name string as a compile-time constant.
 */
package com.talnora.android.followme.shotmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talnora.android.followme.shotmobile.permission.C2D_MESSAGE";
    }
}
