package com.ralleza.androidhost.vpr;

// The service's reply to a request, matched to it by sessionId.
interface IResponse {
    void onResult(String sessionId, int errCode, String errMsg, String result);
}
