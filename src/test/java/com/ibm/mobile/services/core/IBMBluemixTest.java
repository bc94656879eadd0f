/*
 * Drives IBMBluemix against the local server from BluemixTestBase. It covers initialization with
 * good and bad inputs, the values derived from the application route, the current device, and the
 * security token flow to the users endpoint. Each test starts with both singletons reset, so a
 * test's first initialize always does a fresh setup. The MAS replies are steered by setting
 * masStatus and masReply before a call, and the recorded method, path and headers are checked
 * afterwards.
 */
package com.ibm.mobile.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Build;

import com.ibm.mobile.services.core.IBMBluemix.IBMSecurityProvider;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;

import bolts.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IBMBluemixTest extends BluemixTestBase {

    /**
     * Prefix expected on every initialization fault caused by bad input or configuration, ahead of
     * the specific cause.
     */
    private static final String FAILED = "IBMBluemix SDK failed to initialize. Cause: ";

    @Test
    public void initializeConfiguresFromRouteAppAndDevConfig() throws Exception {
        String result = initialize();

        // The success message gives the version, the route as passed in, and the application id,
        // one per line.
        assertEquals("IBMBluemix SDK initialization successful.\nIBMBluemix SDK Version: 1.0.0\n"
                + "BlueMix Target: " + route + "\napplicationId: " + APP_ID, result);
        assertEquals("1.0.0", IBMBluemix.getVersion());
        IBMBluemixConfig config = IBMBluemixConfig.getInstance();
        // The host name is the route's host, here localhost; the rewrite domain is expected to be
        // ng.bluemix.net even for this non-Bluemix route.
        assertEquals("localhost", config.getApplicationHostName());
        assertEquals("ng.bluemix.net", config.getRewriteDomain());
        // These values come from the test application's setup, not from initialize's arguments.
        assertEquals("com.ibm.mobile.services.core.testapp", config.getApplicationPackageName());
        assertEquals("1.2.3", config.getApplicationVersion());
        assertEquals("value", config.getConfiguationSetting("sample"));
        // A second initialize with another id still succeeds, with the no-change message, and the
        // first id stays in place, as the next assertion checks.
        assertEquals("IBMBluemix SDK initialization previously completed. No changes were made.",
                await(initialize("otherId", route, SECRET)));
        assertEquals(APP_ID, config.getApplicationId());
    }

    @Test
    public void initializeFaultsOnBadInputAndCanRetry() throws Exception {
        // Denying the Wi-Fi permission must fault with the permission message, which has no FAILED
        // prefix. Granting it back lets the following cases get past that check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_WIFI_STATE");
        assertEquals("Require permission not found. Please edit the AndroidManifest.xml and add the "
                + "'android.permission.ACCESS_WIFI_STATE'", errorOf(initialize(APP_ID, route, SECRET)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");

        // An id of one space counts as missing, just as the empty secret and empty route below do.
        assertEquals(FAILED + "Initialization failed because no applicationId was specified",
                errorOf(initialize(" ", route, SECRET)));
        assertEquals(FAILED + "Initialization failed because no applicationSecret was specified",
                errorOf(initialize(APP_ID, route, "")));
        assertEquals(FAILED + "Initialization failed because no applicationRoute was specified.",
                errorOf(initialize(APP_ID, "", SECRET)));
        // An unknown protocol faults with the java.net.URL parser's message appended after
        // "Invalid applicationRoute: ".
        assertEquals(FAILED + "Invalid applicationRoute: unknown protocol: httpfoo",
                errorOf(initialize(APP_ID, "httpfoo://host", SECRET)));

        // Builds a one-entry APK in a temp file whose dev_config.json lists plugin class A twice.
        // It is loaded as the assets of a wrapped application context, so initialize reads this
        // config instead of the test app's.
        File apk = File.createTempFile("duplicate-plugin", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/dev_config.json"));
            zip.write("{\"plugins\":[{\"class\":\"A\"},{\"class\":\"A\"}]}".getBytes());
        }
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        ContextWrapper duplicatePlugin = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // A repeated plugin class name must fault initialization.
        assertEquals(FAILED + "Duplicate plugin className A", errorOf(IBMBluemix.initialize(duplicatePlugin, APP_ID, route, SECRET)));

        // After all the faults above, the SDK still counts as uninitialized, so this call
        // succeeds. The trailing slash on the route is expected to be dropped from the BaaS URL.
        String result = await(initialize("retryId", route + "/", SECRET));
        assertTrue(result, result.endsWith("BlueMix Target: " + route + "\napplicationId: retryId"));
        assertEquals(route, IBMBluemixConfig.getInstance().getBaaSUrl());
    }

    @Test
    public void routeGivesBaasUrlHostNameAndRewriteDomain() throws Exception {
        // Each row holds the route passed in, the expected BaaS URL and the expected rewrite
        // domain. In the third row the scheme becomes https and the query is dropped from the URL.
        // The domain after the first label is stage1.ng.bluemix.net, and subzone=z9 inserts -z9
        // after that domain's first label, giving stage1-z9.ng.bluemix.net. An empty subzone adds
        // nothing.
        String[][] cases = {
                { "myapp.ng.bluemix.net", "https://myapp.ng.bluemix.net", "ng.bluemix.net" },
                { "http://myapp.stage1.ng.bluemix.net/", "https://myapp.stage1.ng.bluemix.net", "stage1.ng.bluemix.net" },
                { "myapp.stage1.ng.bluemix.net?x=1&subzone=z9", "https://myapp.stage1.ng.bluemix.net", "stage1-z9.ng.bluemix.net" },
                { "myapp.stage1.ng.bluemix.net?subzone=", "https://myapp.stage1.ng.bluemix.net", "stage1.ng.bluemix.net" },
        };
        for (String[] c : cases) {
            // The reset is needed on each pass, because a second initialize would otherwise keep
            // the first row's values.
            resetSdk();
            await(initialize(APP_ID, c[0], SECRET));
            IBMBluemixConfig config = IBMBluemixConfig.getInstance();
            assertEquals(c[1], config.getBaaSUrl());
            assertEquals("myapp", config.getApplicationHostName());
            // The route serves as the failure message, so a mismatch names its row.
            assertEquals(c[0], c[2], config.getRewriteDomain());
        }
    }

    @Test
    public void currentDeviceDescribesThisDevice() throws Exception {
        // The result is ignored; a fault would be thrown by await and fail the test.
        initialize();
        IBMCurrentDevice device = IBMBluemix.getCurrentDevice();

        assertNotNull(device.getHardwareId());
        assertEquals(Build.MODEL, device.getModel());
        assertEquals("Android", device.getPlatform());
        assertEquals(Build.VERSION.RELEASE, device.getPlatformVersion());
        assertEquals(Build.DEVICE, device.getName());
        // No token has been accepted yet, so the device has no uuid.
        assertNull(device.getUuid());
    }

    @Test
    public void acceptedTokenMakesCurrentUserUntilCleared() throws Exception {
        initialize();
        // Checks the POST to /mas/v1/apps/{appId}/users with the token and provider headers, and
        // that user-1 and device-1 are taken from the reply.
        IBMCurrentUser user = await(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "token-1"));

        assertEquals("POST", lastMethod);
        assertEquals("/mas/v1/apps/" + APP_ID + "/users", lastPath);
        assertEquals("token-1", lastHeaders.getFirst("IBM-Security-Token"));
        assertEquals("GOOGLE", lastHeaders.getFirst("IBM-Security-Provider"));
        assertEquals("user-1", user.getUuid());
        assertEquals(IBMSecurityProvider.GOOGLE, user.getSecurityProvider());
        assertEquals(user, IBMBluemix.getCurrentUser());
        assertEquals("device-1", IBMBluemix.getCurrentDevice().getUuid());

        // Clearing drops the current user; the device uuid is not checked afterwards.
        IBMBluemix.clearSecurityToken();
        assertNull(IBMBluemix.getCurrentUser());

        // A second token set while the first is being verified: each call keeps its own user.
        Task<IBMCurrentUser> first = IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "token-1");
        Task<IBMCurrentUser> second = IBMBluemix.setSecurityToken(IBMSecurityProvider.WORKLIGHT, "token-2");
        assertEquals("token-1", await(first).getSecurityToken());
        assertEquals("token-2", await(second).getSecurityToken());
        // The replies may arrive in either order; the later one's user is current.
        IBMCurrentUser current = IBMBluemix.getCurrentUser();
        // References are compared, so the current user must be one of the two objects the tasks
        // returned.
        assertTrue(current == first.getResult() || current == second.getResult());
    }

    /**
     * The timeout ends the test if a call to the stopped server never completes.
     */
    @Test(timeout = 10000)
    public void rejectedTokenFaultsWithoutCurrentUser() throws Exception {
        initialize();
        // A null provider and an empty token each fault with their own message.
        assertEquals("Unrecognized security provider.  Cannot set security token.",
                errorOf(IBMBluemix.setSecurityToken(null, "token-1")));
        assertEquals("Invalid security token.  Token cannot be null.",
                errorOf(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "")));

        // With a 401, the MAS reply body is expected in the fault message.
        masStatus = 401;
        masReply = "{\"reason\":\"bad token\"}";
        assertEquals("Invalid security token.  MAS response: {\"reason\":\"bad token\"}",
                errorOf(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "token-1")));

        masStatus = 200;
        // A 200 reply whose device has no uuid is expected to fault as an internal error, just
        // like a 502 with a non-JSON body and a refused connection.
        masReply = "{\"user\":{\"uuid\":\"user-1\"},\"device\":{}}";
        assertEquals("MAS internal error", errorOf(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "token-1")));

        masStatus = 502;
        masReply = "<html>Bad Gateway</html>";
        assertEquals("MAS internal error", errorOf(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "token-1")));

        server.stop(0);
        assertEquals("MAS internal error", errorOf(IBMBluemix.setSecurityToken(IBMSecurityProvider.GOOGLE, "token-1")));
        // After these faults, no user is current and the device still has no uuid.
        assertNull(IBMBluemix.getCurrentUser());
        assertNull(IBMBluemix.getCurrentDevice().getUuid());
    }
}
