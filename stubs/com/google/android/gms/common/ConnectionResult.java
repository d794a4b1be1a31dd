/*
 * Stand-in for Play services' com.google.android.gms.common.ConnectionResult (status codes only).
 */
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined, whereas the library has many status codes.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
