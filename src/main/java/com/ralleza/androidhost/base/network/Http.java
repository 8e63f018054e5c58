/*
 * Sends GET and form POST requests through one shared OkHttpClient with a fixed browser
 * User-Agent, reporting async results to a ResponseListener and returning an HttpRequest handle
 * for cancelling. init must run first, because getClient throws while the stored context is null.
 * The holder class builds the client on first use with 15-second connect and read timeouts and the
 * DnsUtils resolver, so cached domain overrides apply to every request. The sync variants block
 * the calling thread.
 */
package com.ralleza.androidhost.base.network;

import android.content.Context;

import com.ralleza.androidhost.base.log.LogX;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Http {
    private static Context mContext = null;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The JVM initializes this holder only when getClient first reads mClient, after the null
     * check, so the client is built once with a non-null context.
     */
    private static class ClientHolder {
        private static OkHttpClient mClient = (new OkHttpClient.Builder())
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .dns(DnsUtils.getOkHttpDns(mContext))
                .build();
    }

    public static HttpRequest get(String url, final ResponseListener listener) {
        OkHttpClient client = getClient();
        // The builder starts empty, so removeHeader clears nothing and the request carries exactly
        // one User-Agent value.
        Request req = (new Request.Builder()).url(url).removeHeader("User-Agent").addHeader("User-Agent", getUserAgent()).build();
        Call call = client.newCall(req);
        // OkHttp runs these callbacks on its own worker threads, not the main thread.
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // -1 marks a failure with no HTTP response, unlike the status codes passed in the
                // else branch.
                listener.onFail(-1, e.toString());
            }

            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // The body is passed on unclosed, so the listener owns it and must read or
                    // close it.
                    listener.onSuccess(body, response.headers());
                } else {
                    listener.onFail(response.code(), response.message());
                    response.close();
                }

            }
        });
        return new HttpRequest(req, call);
    }

    /**
     * Non-2xx statuses return normally and only I/O failures throw; the caller must close the
     * Response.
     */
    public static Response getSync(String url) throws IOException {
        LogX.e("get sync", url);
        OkHttpClient client = getClient();
        Request req = (new Request.Builder()).url(url).removeHeader("User-Agent").addHeader("User-Agent", getUserAgent()).build();
        Call call = client.newCall(req);
        return call.execute();
    }

    /**
     * Returns the body text whatever the status code; any thrown failure yields an empty string,
     * which looks the same as an empty body.
     */
    public static String getStringSync(String url) {
        LogX.e("get sync", url);
        OkHttpClient client = getClient();
        Request req = (new Request.Builder()).url(url).removeHeader("User-Agent").addHeader("User-Agent", getUserAgent()).build();
        Call call = client.newCall(req);
        try {
            Response res = call.execute();
            return res.body().string();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public static HttpRequest post(String url, Map<String, String> param, final ResponseListener listener) {
        OkHttpClient client = getClient();
        FormBody.Builder builder = new FormBody.Builder();
        // A null map still sends a POST, with an empty form body.
        if (param != null) {
            for (String key : param.keySet()) {
                builder.add(key, param.get(key));
            }
        }
        Request req = (new Request.Builder())
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(builder.build())
                .build();
        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                listener.onFail(-1, e.toString());
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    listener.onSuccess(body, response.headers());
                } else {
                    listener.onFail(response.code(), response.message());
                    response.close();
                }

            }
        });
        return new HttpRequest(req, call);
    }

    private static OkHttpClient getClient() {
        if (mContext == null) {
            // An Error is thrown rather than an Exception, so catch (Exception) blocks don't
            // swallow a missing init.
            throw new Error("HTTP not initialized, use Http.init(Context context) before start.");
        }
        return Http.ClientHolder.mClient;
    }

    private static String getUserAgent() {
        return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    }

    /**
     * Checks an application result code, not an HTTP status: 0 gives true, while 200 gives false.
     */
    public static boolean isSuccess(int code) {
        return code == 0;
    }
}
