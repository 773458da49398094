// Stand-in for Google Play services (play-services-base): PendingResult. The stand-in APIs work out
// the result when called; await() returns it on any thread, setResultCallback hands it over on the
// main Looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once on any thread, even the main one, where the library's await() throws.
     */
    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
