/*
 * Runs the public API in the order an app would. It initializes with the route, id and secret,
 * prints the version and the device, and submits a security token. It then sends a GET to the
 * route's /hello path and prints the reply. Each step waits for its task. A failed initialize
 * prints its message and ends the run, while a failed token step is printed and the run goes on.
 */
package com.ibm.mobile.services.core.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.internal.IBMMutableHttpRequestImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, on Robolectric. Run with
 * {@code mvn -q test -Dtest=BluemixExample -Droute=... -DapplicationId=... -Dsecret=... -Dtoken=...}.
 */
@RunWith(RobolectricTestRunner.class)
public class BluemixExample {

    @Test
    public void run() throws Exception {
        // Each value comes from a system property and falls back to the default shown, so the run
        // works against a local server with no arguments.
        String route = System.getProperty("route", "http://localhost:8080");
        String applicationId = System.getProperty("applicationId", "exampleApp");
        String secret = System.getProperty("secret", "exampleSecret");
        String token = System.getProperty("token", "example-token");

        // Android grants these at install.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE");

        // Blocks on the task instead of chaining, so each later step runs only after
        // initialization has finished.
        Task<String> init = IBMBluemix.initialize(app, applicationId, route, secret);
        init.waitForCompletion();
        if (init.isFaulted()) {
            System.out.println("initialize failed: " + init.getError().getMessage());
            return;
        }
        System.out.println(init.getResult());
        System.out.println("Version: " + IBMBluemix.getVersion());

        IBMCurrentDevice device = IBMBluemix.getCurrentDevice();
        System.out.println("Device: hardware id " + device.getHardwareId() + ", model " + device.getModel() + ", platform "
                + device.getPlatform() + " " + device.getPlatformVersion() + ", name " + device.getName());

        Task<IBMCurrentUser> user = IBMBluemix.setSecurityToken(IBMBluemix.IBMSecurityProvider.GOOGLE, token);
        user.waitForCompletion();
        if (user.isFaulted()) {
            System.out.println("setSecurityToken failed: " + user.getError().getMessage());
        } else {
            // On success, the user uuid comes from the task's result; the device uuid is read from
            // the device fetched earlier.
            System.out.println("User uuid: " + user.getResult().getUuid() + ", device uuid: " + device.getUuid());
        }

        // The response stream closes once the send completes: read it in the continuation.
        Continuation<IBMHttpResponse, String> read = task -> task.isFaulted() ? "failed: " + task.getError()
                : "status " + task.getResult().getHttpResponseCode() + ", body "
                        + new String(task.getResult().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // No method is set, so the request goes out as GET, the method the request tests record
        // for an unset request.
        IBMMutableHttpRequestImpl request = new IBMMutableHttpRequestImpl();
        request.setUrl(new URL(route + "/hello"));
        // The continuation turns both a fault and a response into a string. So hello faults only
        // if reading the stream throws, and in that case getResult returns null.
        Task<String> hello = request.sendRequest().continueWith(read);
        hello.waitForCompletion();
        System.out.println("GET /hello: " + hello.getResult());
    }
}
