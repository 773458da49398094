// Stand-in for Google Play services (play-services-base): ConnectionResult, the argument type of
// GoogleApiClient.OnConnectionFailedListener. The stand-in client never fails, so nothing builds one.
package com.google.android.gms.common;

/**
 * Empty here, while the library's ConnectionResult carries an error code and a resolution.
 */
public final class ConnectionResult {
}
