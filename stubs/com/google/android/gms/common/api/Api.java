// Stand-in for Play services' Api token (not available here): only names an API for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
