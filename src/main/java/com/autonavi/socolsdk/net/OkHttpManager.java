package com.autonavi.socolsdk.net;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * One OkHttp client for the whole plug-in, so all requests share its connection pool.
 */
public class OkHttpManager {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Runs the request on the calling thread. The caller reads and closes the response body.
     */
    public static Response executeRequest(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
