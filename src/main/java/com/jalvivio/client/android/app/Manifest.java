/*
 * Holds the C2D_MESSAGE permission name as a dot-prefixed suffix.
 */
package com.jalvivio.client.android.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
