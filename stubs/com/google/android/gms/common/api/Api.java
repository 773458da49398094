// Stand-in for Google Play services (play-services-base): Api, the token passed to
// GoogleApiClient.Builder.addApi (Wearable.API).
package com.google.android.gms.common.api;

/**
 * Empty here, while the library's Api is generic over its options type.
 */
public final class Api {
}
