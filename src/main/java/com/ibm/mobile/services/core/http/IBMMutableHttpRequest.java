package com.ibm.mobile.services.core.http;

import bolts.Task;

import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.InputStream;
import java.net.URL;

/**
 * An HTTP request that can be changed before it is sent.
 */
public interface IBMMutableHttpRequest extends IBMHttpRequest {

    /**
     * HTTP methods
     */
    public enum IBMHttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Adds a value to a header.
     */
    void addHeader(String headerName, String headerValue);

    /**
     * Replaces the values of a header.
     */
    void setHeader(String headerName, String headerValue);

    /**
     * Removes a header.
     */
    void removeHeader(String headerName);

    /**
     * Sets the body of the request.
     */
    void setContentStream(InputStream contentStream);

    /**
     * Sets the HTTP method of the request.
     */
    void setMethod(IBMHttpMethod method);

    /**
     * Sets the service that creates the request.
     */
    void setService(IBMBluemixService service);

    /**
     * Sets the timeout of the request in milliseconds.
     */
    void setTimeout(Integer timeout);

    /**
     * Sets the URL of the request.
     */
    void setUrl(URL url);

    /**
     * Sends the request in the background.
     * 
     * @return a task that completes with the response or fails with an {@link IBMHttpException}
     */
    Task<IBMHttpResponse> sendRequest();
}
