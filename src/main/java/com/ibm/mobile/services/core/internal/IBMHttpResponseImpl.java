package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An object associated with a response from an IBMHttpRequest.
 */
class IBMHttpResponseImpl implements IBMHttpResponse {

    /**
     * Plain holder filled through package-private setters; each getter returns what was last set,
     * so object fields stay null and the response code stays 0 until set.
     */
    private HttpURLConnection httpConnection;
    private IBMHttpRequest request;
    private InputStream responseStream;
    private int httpResponseCode;

    /**
     * Return the HTTP response code for the request
     *
     * @return The HTTP response code for the request
     */
    @Override
    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    /**
     * Sets the HTTP response code
     *
     * @param httpResponseCode The HTTP response code for the request
     */
    void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    /**
     * Return the HTTP connection object used to make the request
     *
     * @return The HTTP connection object used to make the request
     */
    @Override
    public HttpURLConnection getHttpConnection() {
        return httpConnection;
    }

    /**
     * Return the IBMHttpRequest object associated with this response
     *
     * @return The IBMHttpRequest object associated with this response
     */
    @Override
    public IBMHttpRequest getRequest() {
        return request;
    }

    /**
     * Return the response stream of this request
     *
     * @return The response stream of this request
     */
    @Override
    public InputStream getInputStream() {
        // Returns the stored stream itself, so every caller shares one read position.
        return responseStream;
    }

    /**
     * Set the http connection
     *
     * @param httpConnection The http connection
     */
    void setHttpConnection(HttpURLConnection httpConnection) {
        this.httpConnection = httpConnection;
    }

    /**
     * Set the request
     *
     * @param request The request
     */
    void setRequest(IBMHttpRequest request) {
        this.request = request;
    }

    /**
     * Replaces any earlier stream without closing it.
     */
    void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }

}
