package com.ibm.mobile.services.core.http;

/**
 * The failure of an {@link IBMHttpRequest}.
 */
public class IBMHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final IBMHttpRequest request;

    public IBMHttpException(IBMHttpRequest request, Throwable cause) {
        super(cause);
        this.request = request;
    }

    /**
     * Returns the request that failed.
     */
    public IBMHttpRequest getRequest() {
        return request;
    }
}
