package com.ralleza.androidhost.vpr;

import com.ralleza.androidhost.vpr.IResponse;

interface IVPRService {
    void registerListener(IResponse responser);
    void unRegisterListener(IResponse responser);
    // Answered through IResponse.onResult with the same sessionId.
    void request(String sessionId, String key, String params);
    int requestInt(String key, String params);
    String requestStr(String key, String params);
    long requestLong(String key, String params);
    float requestFloat(String key, String params);
    double requestDouble(String key, String params);
    boolean requestBool(String key, String params);
}
