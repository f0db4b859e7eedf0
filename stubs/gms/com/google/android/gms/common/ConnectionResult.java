/*
 * Stand-in for Google Play services (device location service): the outcome of a failed
 * connection, as handed to OnConnectionFailedListener. It carries only its error code.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** The device offers no location service to connect to. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
