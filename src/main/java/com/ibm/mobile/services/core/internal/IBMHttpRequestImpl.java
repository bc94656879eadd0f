/*
 * Snapshot of a request: the constructor takes all six values, and each getter returns its field
 * as stored. There are no setters, so no field can be reassigned after construction. The header
 * map and content stream are kept as the references passed in, so later changes made through
 * another reference to them show here too.
 */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest.IBMHttpMethod;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A request as it is sent, built by {@link IBMMutableHttpRequestImpl} with the context headers.
 */
class IBMHttpRequestImpl implements IBMHttpRequest {

    private final IBMBluemixService service;
    private final IBMHttpMethod method;
    private final URL url;
    /**
     * Keys are header names, each mapped to its list of values in order, so one name can carry
     * several values.
     */
    private final Map<String, List<String>> headers;
    private final InputStream contentStream;
    private final Integer timeout;

    /**
     * service, contentStream and timeout may be null, as the interface allows; none of the six
     * arguments is checked.
     */
    IBMHttpRequestImpl(IBMBluemixService service, IBMHttpMethod method, URL url, Map<String, List<String>> headers,
            InputStream contentStream, Integer timeout) {
        this.service = service;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.contentStream = contentStream;
        this.timeout = timeout;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public IBMHttpMethod getMethod() {
        return method;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public InputStream getContentStream() {
        return contentStream;
    }

    @Override
    public IBMBluemixService getService() {
        return service;
    }

    @Override
    public Integer getTimeout() {
        return timeout;
    }
}
