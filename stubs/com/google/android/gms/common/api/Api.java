// Stand-in for Play services' com.google.android.gms.common.api.Api (the Play services app is not here):
// the API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
