// Stand-in for Play services' com.google.android.gms.common.api.Api (the Play services app is not here):
// names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
