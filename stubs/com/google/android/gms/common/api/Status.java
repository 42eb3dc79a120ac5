package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status (Play services are not rebuilt here): the status code of a
 * finished call, 0 for success.
 */
public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
