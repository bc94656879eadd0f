package com.ibm.mobile.services.core.http;

import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request to an application route or a service.
 */
public interface IBMHttpRequest {

    /**
     * Returns the URL of the request.
     */
    URL getUrl();

    /**
     * Returns the HTTP method of the request.
     */
    IBMMutableHttpRequest.IBMHttpMethod getMethod();

    /**
     * Returns the headers of the request.
     */
    Map<String, List<String>> getHeaders();

    /**
     * Returns the body of the request, or null.
     */
    InputStream getContentStream();

    /**
     * Returns the service that created the request, or null.
     */
    IBMBluemixService getService();

    /**
     * Returns the timeout of the request in milliseconds, or null for the defaults.
     */
    Integer getTimeout();
}
