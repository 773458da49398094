// Stand-in for Google Play services (play-services-base): Status of a call; codes <= 0 are success
// as in CommonStatusCodes (SUCCESS 0, API_NOT_CONNECTED 17; WearableStatusCodes
// TARGET_NODE_NOT_CONNECTED 4000).
package com.google.android.gms.common.api;

public final class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int API_NOT_CONNECTED = 17;
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
