package com.galtario.iblib.api.network;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Last interceptor of the API and Sonos clients. Every request that gets an answer from a server,
 * whatever its status code, is counted as a good network result; failures are counted where they
 * are caught (Api.reportError). The log line holds the method, host, path, status and time only,
 * never the query, which may carry tokens.
 */
public class NetworkInterceptor implements Interceptor {

    public static final String TAG = "NetworkInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final long start = System.currentTimeMillis();

        final Response response = chain.proceed(request);

        Application.networkMonitor().add(true);
        Application.log().addNetwork(TAG, request.method() + " " + request.url().host() + request.url().encodedPath()
                + " " + response.code() + " " + (System.currentTimeMillis() - start) + "ms", DebugLogLevel.DEBUG);

        return response;
    }
}
