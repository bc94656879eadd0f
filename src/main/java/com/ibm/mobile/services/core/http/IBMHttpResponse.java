package com.ibm.mobile.services.core.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response to an {@link IBMHttpRequest}.
 */
public interface IBMHttpResponse {

    /**
     * Returns the HTTP response code.
     */
    int getHttpResponseCode();

    /**
     * Returns the connection used to make the request.
     */
    HttpURLConnection getHttpConnection();

    /**
     * Returns the request that was sent.
     */
    IBMHttpRequest getRequest();

    /**
     * Returns the response stream.
     */
    InputStream getInputStream();
}
