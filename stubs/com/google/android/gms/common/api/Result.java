// Stand-in for Google Play services (play-services-base): Result, what a PendingResult yields.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
