/*
 * Sends IBMMutableHttpRequestImpl requests to the local server and checks what arrives. It covers
 * the context headers taken from the configuration, device and current user, which headers may be
 * changed, the transport failure path, and the location header. Requests are built with
 * request(path) against the server's route and sent with send. send returns the status and the
 * body as one string, such as "200 hello".
 */
package com.ibm.mobile.services.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bolts.Task;

import com.ibm.mobile.services.core.BluemixTestBase;
import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.IBMBluemix.IBMSecurityProvider;
import com.ibm.mobile.services.core.http.IBMHttpException;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest.IBMHttpMethod;
import com.ibm.mobile.services.location.IBMLocation;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class IBMMutableHttpRequestImplTest extends BluemixTestBase {

    private IBMMutableHttpRequestImpl request(String path) throws Exception {
        IBMMutableHttpRequestImpl request = new IBMMutableHttpRequestImpl();
        request.setUrl(new URL(route + path));
        return request;
    }

    /**
     * The response stream is closed once the send completes, so it is read in the continuation.
     */
    private String send(IBMMutableHttpRequestImpl request) throws Exception {
        // The inner await rethrows a send fault inside the continuation, so the outer await fails
        // with that error.
        return await(request.sendRequest().continueWith(task -> {
            IBMHttpResponse response = await(task);
            return response.getHttpResponseCode() + " " + new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }));
    }

    @Test
    public void sendRequestAddsContextHeaders() throws Exception {
        initialize();
        IBMMutableHttpRequestImpl request = request("/hello");
        request.addHeader("Accept", "text/plain");
        request.setTimeout(5000);

        assertEquals("200 hello", send(request));
        assertEquals("GET", lastMethod);
        IBMCurrentDevice device = IBMBluemix.getCurrentDevice();
        // Each row pairs a header name with its expected value; the device rows are read back from
        // the current device, so they hold whatever the device reported.
        String[][] expected = {
                { "Accept", "text/plain" }, { "IBM-SDK-Core-Version", "1.0.0" }, { "IBM-Application-ID", APP_ID },
                { "X-Application-Secret", SECRET }, { "X-Rewrite-Domain", "ng.bluemix.net" },
                { "IBM-Application-Version", "1.2.3" }, { "IBM-Package-ID", "com.ibm.mobile.services.core.testapp" },
                { "IBM-Device-ID", device.getHardwareId() }, { "IBM-Device-Model", device.getModel() },
                { "IBM-Device-Type", "Android" }, { "IBM-Device-Platform-Version", device.getPlatformVersion() },
                { "IBM-Device-Name", device.getName() },
        };
        for (String[] header : expected) {
            assertEquals(header[0], header[1], lastHeaders.getFirst(header[0]));
        }
        // The correlation id must start with the hardware id and a dash; the rest of it is not
        // checked.
        assertTrue(lastHeaders.getFirst("IBM-Request-Correlation-ID").startsWith(device.getHardwareId() + "-"));
        // With no token accepted and no location provider installed, none of these three headers
        // is sent.
        assertFalse(lastHeaders.containsKey("IBM-Security-Token"));
        assertFalse(lastHeaders.containsKey("IBM-Security-Provider"));
        assertFalse(lastHeaders.containsKey("IBM-Device-Location"));

        // Once a token is accepted, later requests carry it along with its provider's name.
        await(IBMBluemix.setSecurityToken(IBMSecurityProvider.WORKLIGHT, "token-2"));
        request = request("/upload");
        request.setMethod(IBMHttpMethod.POST);
        // 42 zero bytes; the server reads the whole body and records 42.
        request.setContentStream(new ByteArrayInputStream(new byte[42]));
        assertEquals("200 hello", send(request));
        assertEquals("POST", lastMethod);
        assertEquals(42, lastBodyLength);
        assertEquals("token-2", lastHeaders.getFirst("IBM-Security-Token"));
        assertEquals("WORKLIGHT", lastHeaders.getFirst("IBM-Security-Provider"));
    }

    @Test
    public void protectedHeadersCannotBeChanged() throws Exception {
        // Runs without initialize, since only the header map is checked.
        IBMMutableHttpRequestImpl request = new IBMMutableHttpRequestImpl();
        // Adding or setting a protected name such as IBM-Application-ID or X-Application-Secret is
        // ignored. Only Accept and Cookie remain, and Accept keeps both values in the order they
        // were added.
        request.addHeader("IBM-Application-ID", "forged");
        request.setHeader("X-Application-Secret", "forged");
        request.addHeader("Accept", "a");
        request.addHeader("Accept", "b");
        request.setHeader("Cookie", "c");
        assertEquals(new HashSet<>(Arrays.asList("Accept", "Cookie")), request.getHeaders().keySet());
        assertEquals(Arrays.asList("a", "b"), request.getHeaders().get("Accept"));

        // setHeaders is expected to take the map as given, protected name included, and
        // removeHeader then leaves IBM-Device-ID in place, so the copied value stays.
        request.setHeaders(Collections.singletonMap("IBM-Device-ID", Arrays.asList("copied")));
        request.removeHeader("IBM-Device-ID");
        assertEquals(Arrays.asList("copied"), request.getHeaders().get("IBM-Device-ID"));
    }

    @Test
    public void transportFailureFailsWithIBMHttpException() throws Exception {
        initialize();
        // With the server stopped, the connection is refused. The task is expected to fault with
        // an IBMHttpException whose cause is a ConnectException and whose request has the same
        // URL.
        server.stop(0);
        IBMMutableHttpRequestImpl request = request("/hello");
        Task<IBMHttpResponse> task = request.sendRequest();
        task.waitForCompletion();

        IBMHttpException error = (IBMHttpException) task.getError();
        assertTrue(error.getCause() instanceof ConnectException);
        assertEquals(request.getUrl(), error.getRequest().getUrl());
    }

    @Test
    public void onlyTheLocationServiceInstallsTheDeviceLocation() throws Exception {
        initialize();
        IBMBluemixConfig config = IBMBluemixConfig.getInstance();
        IBMLocation location = new IBMLocation();
        // With the test object as the second argument, no provider is expected to be installed, so
        // the device reports no location.
        config.setLocationProvider(location, this);
        assertNull(((IBMCurrentDeviceImpl) config.getCurrentDevice()).getLastLocationAsString());

        // Passing the location service itself as the second argument installs it, and sent
        // requests then carry its last location in IBM-Device-Location.
        config.setLocationProvider(location, location);
        send(request("/hello"));
        assertEquals("35.9,-78.8", lastHeaders.getFirst("IBM-Device-Location"));
    }
}
