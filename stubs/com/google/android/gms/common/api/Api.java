package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api (Play services are not rebuilt here): names an API that a
 * GoogleApiClient is built with; O is the type of its options.
 */
public class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
