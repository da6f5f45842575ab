/*
 * Declares two permission name constants, each a full string built on this app's package name.
 */
package com.ralnevan.ww.a5225.tf2_Android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnevan.ww.a5225.tf2_Android.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.ralnevan.ww.a5225.tf2_Android.permission.RECEIVE_ADM_MESSAGE";
    }
}
