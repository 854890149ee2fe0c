/*
 * Holds one permission-name string constant, nested as Manifest.permission like Android's
 * generated classes.
 */
package com.jalvivio.client.android.api;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
