/*
 * Handle returned by Http's async calls; cancel stops the OkHttp call and does nothing when no
 * call is held.
 */
package com.ralleza.androidhost.base.network;

import okhttp3.Call;
import okhttp3.Request;

public class HttpRequest {
    private Request mReq;
    private Call mCall;

    public HttpRequest(Request request, Call call) {
        mReq = request;
        mCall = call;
    }

    public void cancel() {
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
