package com.ibm.mobile.services.core.internal;

import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpException;
import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest.IBMHttpMethod;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Internal utility class for tracking state of the Mutable {@link IBMHttpRequest}
 */
public class IBMMutableHttpRequestImpl implements IBMMutableHttpRequest {
    private static final String EMPTY_STRING = "";

    private static final String TAG = IBMMutableHttpRequest.class.getName();
    
    private static final String CORE_SDK_VERSION_HEADER_NAME = "IBM-SDK-Core-Version";
    private static final String SERVICE_SDK_VERSION_HEADER = "IBM-SDK-Service-Version";
    private static final String SERVICE_SDK_NAME_HEADER = "IBM-SDK-Service-Name";


    private static final String REQUEST_CORRELATION_HEADER = "IBM-Request-Correlation-ID";
    private static final String REWRITE_DOMAIN_HEADER = "X-Rewrite-Domain";

    private static final String APPLICATION_ID_HEADER = "IBM-Application-ID";
    private static final String APPLICATION_SECRET_HEADER = "X-Application-Secret";

    private static final String DEVICE_ID_HEADER = "IBM-Device-ID";
    private static final String DEVICE_MODEL_HEADER = "IBM-Device-Model";
    private static final String DEVICE_TYPE_HEADER = "IBM-Device-Type";
    private static final String DEVICE_PLATFORM_VERSION_HEADER = "IBM-Device-Platform-Version";
    private static final String DEVICE_NAME_HEADER = "IBM-Device-Name";
    private static final String DEVICE_LOCATION_HEADER = "IBM-Device-Location";
    private static final String PACKAGE_ID_HEADER = "IBM-Package-ID";
    private static final String APPLICATION_VERSION_HEADER = "IBM-Application-Version";

    private static final String SECURITY_TOKEN_HEADER = "IBM-Security-Token";
    private static final String SECURITY_PROVIDER_HEADER = "IBM-Security-Provider";

    /**
     * Names that client code may not add, set or remove. The set is filled once in the static
     * block and not changed afterwards.
     */
    private static final Set<String> protectedHeaders = new HashSet<String>();

    //setup the protected headers set
    static {
        protectedHeaders.add(CORE_SDK_VERSION_HEADER_NAME);
        protectedHeaders.add(SERVICE_SDK_VERSION_HEADER);
        protectedHeaders.add(SERVICE_SDK_NAME_HEADER);

        protectedHeaders.add(APPLICATION_ID_HEADER);
        protectedHeaders.add(APPLICATION_SECRET_HEADER);

        protectedHeaders.add(REQUEST_CORRELATION_HEADER);
        protectedHeaders.add(REWRITE_DOMAIN_HEADER);

        protectedHeaders.add(DEVICE_TYPE_HEADER);
        protectedHeaders.add(DEVICE_PLATFORM_VERSION_HEADER);
        protectedHeaders.add(DEVICE_ID_HEADER);
        protectedHeaders.add(DEVICE_MODEL_HEADER);
        protectedHeaders.add(DEVICE_NAME_HEADER);
        protectedHeaders.add(DEVICE_LOCATION_HEADER);

        protectedHeaders.add(PACKAGE_ID_HEADER);
        protectedHeaders.add(APPLICATION_VERSION_HEADER);

        protectedHeaders.add(SECURITY_TOKEN_HEADER);
        protectedHeaders.add(SECURITY_PROVIDER_HEADER);
    }


    private BufferedInputStream contentStream;
    private Map<String, List<String>> headers;
    private Integer timeout;
    private URL url;
    private IBMHttpMethod method;
    private IBMBluemixService service;

    /**
     * Main Constructor for the {@code IBMMutableHttpRequestImpl}
     */
    public IBMMutableHttpRequestImpl() {
        // Defaults are GET with no headers. URL, timeout, service and body start as null.
        this.headers = new HashMap<String, List<String>>();
        method = IBMHttpMethod.GET;
    }


    /**
     * Utility cunstructor that allows you to create an {@code IBMMutableHttpRequest} from an
     * {@link IBMBluemixService}
     * 
     * @param service - the BluemixService that is creating this request. This may be null and it is
     *        at the discretion of the caller
     */
    public IBMMutableHttpRequestImpl(IBMBluemixService service) {
        this();
        this.service = service;
    }


    /**
     * Utility Constructor for use when creating an instance of {@code IBMMutableHttpRequestImpl}
     * from another instance
     * 
     * @param otherRequest a mutable request instance
     */
    public IBMMutableHttpRequestImpl(IBMMutableHttpRequestImpl otherRequest) {
        super();
        try {
            this.setService(otherRequest.getService());
            this.setUrl(otherRequest.getUrl());
            this.setHeaders(otherRequest.getHeaders());
            this.setMethod(otherRequest.getMethod());
            this.setTimeout(otherRequest.getTimeout());
            // the stream may be consumable; protect it by marking the starting point
            this.setContentStream(otherRequest.getContentStream());
            // After wrapping, the source stream is rewound to its mark and the mark is cleared. An
            // IOException from reset makes the whole constructor fail.
            if (otherRequest.contentStream != null) {
                otherRequest.contentStream.reset();
                otherRequest.contentStream.mark(-1);
            }

        } catch (IOException e) {
            IBMLogger.e(TAG, e.getLocalizedMessage());
            // Constructors cannot declare the checked exception here without changing callers, so
            // it is rethrown unchecked and no partly copied request escapes.
            throw new RuntimeException(e);
        }
    }


    /**
     * PRIVATE utility method to copy a stream of data to an output stream. This will be used to
     * safely send and receive data over potentially finicky network connections.
     * 
     * @param is - the input stream to read from
     * @param os - the output stream to write to
     * @return the number of bytes read
     * @throws java.io.IOException - this will bubble up IOExceptions from reading and writing to
     *         streams. The streams are not closed.
     *
     */
    private static int copyStream(InputStream is, OutputStream os) throws IOException {

        // Reads in 1024-byte chunks until read returns -1. The total is an int and is only used
        // for logging, so bodies longer than Integer.MAX_VALUE bytes wrap the count.
        int totalLength = 0;
        int len = 0;
        byte[] buffer = new byte[1024];
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
            totalLength += len;
        }

        return totalLength;
    }

    /**
     * PRIVATE utility method that will create a copy of a map of lists of Strings. Primarily
     * intended to produce defensive copies of a Headers structure before returning them to a caller
     * outside the SDK. For safety sake, all entries will be cloned as well. This is a deep clone!
     * 
     * @param map - the map with map{@code String, ArrayList<String>} generic parameterization of
     *        data to copy. The source and destination data structures may not be the same but the
     *        underlying list types will be cast up as necessary
     * @return a cloned Map of the source data
     */
    private static Map<String, List<String>> deepClone(Map<String, List<String>> map) {

        // Entries whose list is null are dropped. Lists are copied into new ArrayLists, and keys
        // and values are immutable Strings, so edits to either map never reach the other.
        Map<String, List<String>> mapClone = new HashMap<String, List<String>>();
        List<String> listClone;
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> values = entry.getValue();
            if (values != null) {
                listClone = new ArrayList<String>(values);
                mapClone.put(entry.getKey(), listClone);
            }
        }
        return mapClone;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.mobile.services.core.http.IBMMutableHttpRequest#addHeader(java.lang.String,
     * java.lang.String)
     */
    public void addHeader(String headerName, String headerValue) {

        // The check is an exact, case-sensitive HashSet lookup; a differently cased name is not
        // treated as protected.
        if (protectedHeaders.contains(headerName)) {

            IBMLogger.w(TAG,
                    "Protected Header Name " + headerName + ".  Cannot be modified by client code.");
            return;
        }
        // Headers may hold several values; addHeader appends and never replaces.
        List<String> values = this.headers.get(headerName);
        if (values == null) {
            //create a new list for this header
            values = new ArrayList<String>();
            this.headers.put(headerName, values);
        }
        values.add(headerValue);

    }

    private Map<String, List<String>> createContextIdentificationHeaders(IBMBluemixService service,
            IBMCurrentUser currentUser) {

        //have a map of strings here for convenience. We will then create a List<String>
        //style map from these basic entries
        Map<String, String> contextHeaders = new HashMap<String, String>();

        IBMBluemixConfig config = IBMBluemixConfig.getInstance();

        //set the core SDK version

        contextHeaders.put(CORE_SDK_VERSION_HEADER_NAME,
                config.getVersion());

        if (service != null) {
            contextHeaders.put(SERVICE_SDK_NAME_HEADER,
                    service.getName());
            contextHeaders.put(SERVICE_SDK_VERSION_HEADER,
                    service.getVersion());
        }

        contextHeaders.put(APPLICATION_ID_HEADER, config.getApplicationId());
        contextHeaders.put(APPLICATION_SECRET_HEADER, config.getApplicationSecret());

        //only rewrite the domain if needed
        if (service == null || service.shouldRewriteDomain()) {
            contextHeaders.put(REWRITE_DOMAIN_HEADER, config.getRewriteDomain());
        }

        contextHeaders.put(APPLICATION_VERSION_HEADER, config.getApplicationVersion());
        contextHeaders.put(PACKAGE_ID_HEADER, config.getApplicationPackageName());

        // The configured device must be an IBMCurrentDeviceImpl, or this cast throws
        // ClassCastException and the send fails before any task is created.
        IBMCurrentDeviceImpl currentDevice = (IBMCurrentDeviceImpl) config.getCurrentDevice();
        contextHeaders.put(DEVICE_ID_HEADER, currentDevice.getHardwareId());
        contextHeaders.put(DEVICE_MODEL_HEADER, currentDevice.getModel());
        contextHeaders.put(DEVICE_PLATFORM_VERSION_HEADER, currentDevice.getPlatformVersion());
        contextHeaders.put(DEVICE_TYPE_HEADER, currentDevice.getPlatform());
        contextHeaders.put(DEVICE_NAME_HEADER, currentDevice.getName());


        String locationString = currentDevice.getLastLocationAsString();
        // The location header is left out entirely for a null or empty location string.
        if (locationString != null && !locationString.equals(EMPTY_STRING)) {
            contextHeaders.put(DEVICE_LOCATION_HEADER, locationString);
        }

        //setup the correlation ID
        Date now = new Date();
        StringBuilder reqCorrelationStringBuilder = new StringBuilder(currentDevice.getHardwareId());
        reqCorrelationStringBuilder.append('-');
        reqCorrelationStringBuilder.append(now.getTime());
        // The correlation ID is the hardware ID, a dash, and the epoch time in milliseconds. For
        // example, hardware ID "abc" at 1234567890123 gives "abc-1234567890123". Two sends from
        // one device in the same millisecond share an ID.
        contextHeaders.put(REQUEST_CORRELATION_HEADER, reqCorrelationStringBuilder.toString());

        //check to see if we have a security token and if so, add it
        if (currentUser != null) {
            String securityToken = currentUser.getSecurityToken();

            if (securityToken != null && !securityToken.equals("")) {
                IBMBluemix.IBMSecurityProvider securityProvider = currentUser.getSecurityProvider();
                // Token and provider are sent together or not at all. A user with a token but no
                // provider sends neither header.
                if (securityProvider != null && !securityProvider.equals("")) {
                    contextHeaders.put(SECURITY_TOKEN_HEADER, securityToken);
                    contextHeaders.put(SECURITY_PROVIDER_HEADER, securityProvider.toString());
                }
            }
        }

        //now convert out to List<String> generic style map
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // Each single value becomes a one-element list so it can be merged with the client header
        // map. A null value from config becomes a list holding null.
        for (Entry<String, String> headerEntry : contextHeaders.entrySet()) {
            List<String> headerList = new ArrayList<String>();
            headerList.add(headerEntry.getValue());
            result.put(headerEntry.getKey(), headerList);
        }
        return result;
    }

    /**
     * PRIVATE utility method that will create an instance of an {@code IBMHttpRequest} object that
     * matches
     * the same configuration as the {@code IBMMutableHttpRequest} interface. This will be used to
     * generate the low-level implementations that wrap {@link java.net.HttpURLConnection} objects.
     * 
     * @return a new instance of an {@code IBMHttpRequest}
     */
    private IBMHttpRequestImpl createHttpRequest(IBMCurrentUser currentUser) {
        try {
            // Context headers are rebuilt on every send, so the correlation ID, location and user
            // token reflect the moment of sending, not the moment the request was built.
            Map<String, List<String>> contextHeaders = createContextIdentificationHeaders(
                    this.service, currentUser);
            Map<String, List<String>> tempHeaders = deepClone(headers);

            BufferedInputStream tempContentStream = null;
            if (this.contentStream != null) {
            	// The new request reads through a wrapper around this request's buffered stream.
            	// Both share the same underlying data, so reading one advances the other.
            	tempContentStream = new BufferedInputStream(this.contentStream);
                //mark with a large read limit to ensure it can be copied
                this.contentStream.mark(Integer.MAX_VALUE);
                this.contentStream.reset();
                this.contentStream.mark(-1); //and reset the marked position to free up that memory
            }
            //NOTE: apply the context and user headers afterwards so they take priority over client-set headers
            for (Entry<String, List<String>> headerEntry : contextHeaders.entrySet()) {
                // Context headers replace any client header with the same name. setHeaders copies
                // names without the protected check, so a protected name can reach the request
                // that way, and it is replaced only when the context map sets it. Location and
                // security headers are set only under their conditions.
                tempHeaders.put(headerEntry.getKey(), headerEntry.getValue());
            }

            //make this temp values un-modifiable
            tempHeaders = Collections.unmodifiableMap(tempHeaders);

            return new IBMHttpRequestImpl(this.service, this.method, this.url, tempHeaders,
                    tempContentStream,
					this.timeout);
        } catch (IOException e) {
            //This should only be thrown when attempting to make the defenisve copy of the input stream. 
            //if we encounter this, we have no choice but to bubble this up
            IBMLogger.e(TAG, e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#getContentStream()
     */

    public InputStream getContentStream() {
        return this.contentStream;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#getHeaders()
     */
    public Map<String, List<String>> getHeaders() {
        // Callers get a copy; editing it does not change this request.
        return deepClone(this.headers);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#getMethod()
     */
    public IBMHttpMethod getMethod() {
        return this.method;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#getService()
     */
    public IBMBluemixService getService() {
        return this.service;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#getTimeout()
     */
    public Integer getTimeout() {
        return this.timeout;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#getUrl()
     */
    public URL getUrl() {
        return this.url;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.mobile.services.core.http.IBMMutableHttpRequest#removeHeader(java.lang.String)
     */
    public void removeHeader(String headerName) {
        if (protectedHeaders.contains(headerName)) {

            IBMLogger.w(TAG,
                    "Protected Header Name " + headerName + ".  Cannot be modified by client code.");
            return;
        }
        // Removing a name that is not present does nothing.
        this.headers.remove(headerName);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#sendRequest()
     */
    public Task<IBMHttpResponse> sendRequest() {
        // we always want the current user. WE may not need it for this operation
        return this.sendRequest(IBMBluemixConfig.getInstance().getCurrentUser());


    }

    /**
     * Sends the request in the background on behalf of the given user.
     * 
     * @return a task that completes with the response or fails with an {@link IBMHttpException}
     */
    Task<IBMHttpResponse> sendRequest(IBMCurrentUser currentUser) {
    	
        IBMLogger.d(TAG, "sendRequest()");

        // The returned task is completed only through this source from inside call(). The task
        // returned by callInBackground is not used.
        Task<IBMHttpResponse>.TaskCompletionSource taskSrc = Task.create();
        
        //build up the basic context headers
        final IBMHttpRequestImpl ibmRequest = createHttpRequest(currentUser);
        final IBMHttpResponseImpl ibmResponse = new IBMHttpResponseImpl();
        //save off the request for later return
    	ibmResponse.setRequest(ibmRequest);
        
        // Logging runs on the calling thread before the background work starts, and it shows the
        // final merged headers.
        logRequest(ibmRequest);
        
        

        Callable<Void> callable = new Callable<Void>() {

            InputStream contentStream = null;
            OutputStream outputStream = null;
            InputStream responseStream = null;
            HttpURLConnection httpURLConnection = null;

            public Void call() throws Exception {
                try {
                    // give us an object we can use to work with
                    URLConnection urlConnection = ibmRequest.getUrl().openConnection();
                    // Schemes without an HttpURLConnection, such as file:, fail the task through
                    // the outer catch.
                    if (!(urlConnection instanceof HttpURLConnection)) {
                        throw new RuntimeException(
                                "Invalid URLConnection.  Only HTTP requests are allowed.");
                    }
                    httpURLConnection = (HttpURLConnection) ibmRequest.getUrl().openConnection();

                    //setup, then execute the request

                    // setup the output streams content. This will be used to stuff the request
                    // with data to post.
                    contentStream = ibmRequest.getContentStream();
                    // Output is enabled only when a body exists, so requests without a stream
                    // never open an output stream.
                    httpURLConnection.setDoOutput(contentStream != null);


                    //now set the headers up
                    for (Entry<String, List<String>> entry : ibmRequest.getHeaders().entrySet()) {
                        for (String value : entry.getValue()) {
                            // addRequestProperty keeps every value, so a header with several
                            // values is sent once per value.
                            httpURLConnection.addRequestProperty(entry.getKey(), value);
                        }
                    }

                    //set the overall method name
                    String requestMethodName = ibmRequest.getMethod().name();
                    if (requestMethodName != null) {
                        httpURLConnection.setRequestMethod(requestMethodName);
                    }

                    //set up the timeout values if needed
                    Integer timeout = ibmRequest.getTimeout();
                    // A null timeout leaves the connection defaults. Otherwise the same number of
                    // milliseconds applies to connecting and to each read.
                    if (timeout != null) {
                        httpURLConnection.setReadTimeout(timeout);
                        httpURLConnection.setConnectTimeout(timeout);
                    }

                    //Connect by successfully obtaining an input stream for response or send data from content stream
                    //First connect to the urlConnection
                    IBMLogger.d(TAG,"Connecting to " + httpURLConnection.getURL());
                    
                    try{
                    	// Timeouts and other connect failures are logged apart but both fail the
                    	// task with IBMHttpException. The SocketTimeoutException clause must come
                    	// before IOException.
                    	httpURLConnection.connect();
                    }catch(SocketTimeoutException timeoutException){
                    	IBMLogger.e(TAG,"Timeout expired before connection could be established",timeoutException);
                    	taskSrc.setError(new IBMHttpException(ibmRequest, timeoutException));
                        return null;
                    }catch(IOException ioException){
                    	IBMLogger.e(TAG,"Failed to connect",ioException);
                    	taskSrc.setError(new IBMHttpException(ibmRequest, ioException));
                        return null;
                    }
                    
                    //now either data must be sent to the server, or data must be read from the server
                    if (contentStream != null) {
                        // write the data into the input for the client. We are only supporting exactly ONE
                        // stream
                        // of data. We will attempt to close any input stream (because it seems the nice thing to do)

                    	int totalBytes = 0;
                    	
                    	try {
                            outputStream = httpURLConnection.getOutputStream();
                        } catch (IOException e) {
                            IBMLogger.e(TAG, "Failed to create output stream",e);
                            taskSrc.setError(new IBMHttpException(ibmRequest, e));
                            return null;
                        }
                        try {
                            totalBytes = copyStream(contentStream, outputStream);
                        } catch (IOException e) {
                            IBMLogger.e(TAG, "Failed to copy content stream to output stream",e);
                            taskSrc.setError(new IBMHttpException(ibmRequest, e));
                            return null;
                        }
                        IBMLogger.d(TAG, "Sent " + totalBytes + " bytes as request body");
                        //manually close the stream here to ensure the request is properly flushed in
                        //cases where no response is returned after writing the body
                        outputStream.close();
                    }
                    
                    // Stays -1 only until the status is read; a failed read returns before it is
                    // used.
                    int responseCode = -1;
                    
                    // HttpURLConnection throws IOException from getInputStream for error statuses.
                    // Falling back to getErrorStream keeps those as normal responses carrying
                    // their status code, and the error stream may be null. SocketTimeoutException
                    // must be caught before IOException because it is a subclass.
                    try {
                        responseStream = httpURLConnection.getInputStream();
                    }catch(SocketTimeoutException timeoutException){
                    	IBMLogger.e(TAG,"Read timeout expired before data was able to be read",timeoutException);
                    	taskSrc.setError(new IBMHttpException(ibmRequest, timeoutException));
                        return null;
                    } catch (IOException ex) {
                        //was not able to STREAM the byte stream (not reported as an error). Grab the raw stream and keep going
                    	responseStream = httpURLConnection.getErrorStream();
                    }
                    
                    //then have ResponseCode and either ErrorStream or InputStream
                    try {
						// The status is read after the stream so that an error status has already
						// been routed to the error stream rather than failing the task.
						responseCode = httpURLConnection.getResponseCode();
						ibmResponse.setHttpResponseCode(responseCode);
					} catch (IOException e) {
						IBMLogger.e(TAG, "Could not retreive the response code", e);
						taskSrc.setError(new IBMHttpException(ibmRequest, e));
	                    return null;
					}
                    
                    IBMLogger.d(TAG, "Response Code: " + responseCode);

                    //add to the result and return
                    IBMLogger.d(TAG, "Setting result...");
                    
                    //This is done after all of the calls have been made. It puts the result on the success path 
                    //To allow a nicer control fowl in the calling block
                    ibmResponse.setHttpConnection(httpURLConnection);
                    ibmResponse.setResponseStream(responseStream);
                    taskSrc.setResult(ibmResponse);
                    
                } catch (Throwable e) {
                    // Catching Throwable guarantees the task always completes, including for the
                    // non-HTTP RuntimeException and for a failing outputStream.close(). Every
                    // other path sets the result or error exactly once and then returns.
                    IBMLogger.e(TAG, "Could not retreive the response code", e);
					taskSrc.setError(new IBMHttpException(ibmRequest, e));
                } finally {
					// Always close the connections associated with the connection to be non-leaky
					if (httpURLConnection != null) {
						IBMLogger.d(TAG, "Disconnecting HttpURLconnection");
						httpURLConnection.disconnect();
					}
					//no internet, no server, insufficient privileges, invalid URL. We have a connection that is toast. Clean that up.
					IBMBluemixUtils.closeQuietly(responseStream, outputStream, contentStream);
					
				}
                return null;
            }
        };//end of public Void call() definition
        //get the task for this and finish
        
        Task.callInBackground(callable);


        // The caller gets the task at once; it completes when the background call finishes.
        return taskSrc.getTask();

    }

    private void logRequest(IBMHttpRequest request){
        StringBuffer message = new StringBuffer();
        message.append("HTTP request sent\n");
        message.append("URL: " + request.getUrl().toString() + "\n");
        message.append("Method: " + request.getMethod().toString() + "\n");
        message.append("Headers: \n");
        //enumerate headers for logging
        for (Entry<String, List<String>> headerEntry : request.getHeaders()
            .entrySet()) {
            String headerName = headerEntry.getKey();
            message.append("\t" + headerName + " : ");

            List<String> values = headerEntry.getValue();
            for (String headerValue : values) {
                //never write credentials to the log
                if (APPLICATION_SECRET_HEADER.equals(headerName) || SECURITY_TOKEN_HEADER.equals(headerName)) {
                    headerValue = "****";
                }
                message.append(headerValue + ", ");
            }
            // Only the last character, the trailing space, is removed, so a line reads like
            // "Accept : a, b,".
            message.deleteCharAt(message.length() - 1).append("\n");
        }
        IBMLogger.d(TAG, message.toString());
    }
    
    /* (non-Javadoc)
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#setContentStream(java.io.InputStream)
     */
    public void setContentStream(InputStream contentStream) {
    	
    	BufferedInputStream tempContentStream = null;
    	//create a defensive copy
    	if(contentStream != null){
        	// A null stream clears the body; any other stream is wrapped in a BufferedInputStream.
        	tempContentStream = new BufferedInputStream(contentStream);
            //mark with a large read limit to ensure it can be copied
            contentStream.mark(Integer.MAX_VALUE);
    	}
    	this.contentStream = tempContentStream;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#setHeader(java.lang.String,
     * java.lang.String)
     */

    public void setHeader(String headerName, String headerValue) {
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG,
                    "Protected Header Name " + headerName + ".  Cannot be modified by client code.");
            return;
        }
        // setHeader replaces every existing value with the single new one. Its own protected check
        // stops the call before removeHeader could log a second warning.
        this.removeHeader(headerName);
        this.addHeader(headerName, headerValue);
    }


    /**
     * Package-private method to be used INTERNALLY by other utilities. This will ensure that a
     * 'cloned' or
     * defensive copy of a map of headers is maintained
     * 
     * @param headers - a Map{@code Map{String, ArrayList<String>}} of headers to clone
     */
    void setHeaders(Map<String, List<String>> headers) {
        // Unlike addHeader, this copies every name, protected ones included, and drops entries
        // with a null list.
        this.headers = deepClone(headers);
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#setMethod(com.ibm.mobile.
     * services.core.http.IBMMutableHttpRequest.IBMHttpMethod)
     */
    public void setMethod(IBMHttpMethod method) {
        this.method = method;
    }

   /* (non-Javadoc)
    * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#setService(com.ibm.mobile.services.core.service.IBMBluemixService)
    */
    public void setService(IBMBluemixService service) {
        this.service = service;
    }

   /* (non-Javadoc)
    * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#setTimeout(java.lang.Integer)
    */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /* (non-Javadoc)
     * @see com.ibm.mobile.services.core.http.IBMMutableHttpRequest#setUrl(java.net.URL)
     */
public void setUrl(URL url) {
		this.url = url;
	}

}
