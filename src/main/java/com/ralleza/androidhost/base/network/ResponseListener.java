/*
 * Receives Http async results; onFail gets the HTTP status, or -1 on transport failure.
 */
package com.ralleza.androidhost.base.network;

import okhttp3.Headers;
import okhttp3.ResponseBody;

public interface ResponseListener {
    void onSuccess(ResponseBody body, Headers headers);

    void onFail(int code, String message);
}
