/*
 * Gives each test a fresh SDK and a local HTTP server. setUp clears both singletons, grants the
 * permissions and starts the server on a free port, and tearDown stops it. The server's handler
 * records the last request in fields that tests read afterwards. It answers paths under /mas/ with
 * masStatus and masReply, and every other path with 200 and hello. Subclasses call initialize()
 * against this server's route, and use await or errorOf to block on the SDK's tasks.
 */
package com.ibm.mobile.services.core;

import static org.robolectric.Shadows.shadowOf;

import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts every test with no SDK set up, the two permissions granted as Android does at install,
 * and a local server that answers the MAS users endpoint and echoes the app route.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BluemixTestBase {

    protected static final String APP_ID = "appId";
    protected static final String SECRET = "secret";
    /**
     * Names both a user uuid and a device uuid, which the token tests expect to be copied onto the
     * current user and the current device.
     */
    protected static final String USERS_REPLY = "{\"user\":{\"uuid\":\"user-1\"},\"device\":{\"uuid\":\"device-1\"}}";

    protected HttpServer server;
    protected String route;
    /**
     * volatile makes writes from the server's handler thread visible to the test thread that reads
     * them; tests may change masStatus and masReply between calls.
     */
    protected volatile int masStatus = 200;
    protected volatile String masReply = USERS_REPLY;
    protected volatile String lastMethod;
    protected volatile String lastPath;
    protected volatile Headers lastHeaders;
    protected volatile int lastBodyLength;

    @Before
    public void setUp() throws Exception {
        resetSdk();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE");
        // Port 0 lets the system pick a free port, and route is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastPath = exchange.getRequestURI().getPath();
            lastHeaders = exchange.getRequestHeaders();
            // The body is read in full so its length can be checked, for example 42 for a 42-byte
            // upload.
            lastBodyLength = exchange.getRequestBody().readAllBytes().length;
            boolean mas = lastPath.startsWith("/mas/");
            // sendRequest closes the response stream once its task completes: a reply slower than
            // the caller's continueWith keeps the stream open for the continuation, as a network does.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] reply = (mas ? masReply : "hello").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mas ? masStatus : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        route = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The singletons outlive a test in this JVM.
     */
    protected static void resetSdk() throws Exception {
        for (Class<?> singleton : new Class<?>[] { IBMBluemix.class, IBMBluemixConfig.class }) {
            // Each class must declare a static field named instance; otherwise getDeclaredField
            // throws and setUp fails before any test runs.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected static Task<String> initialize(String applicationId, String applicationRoute, String applicationSecret) {
        return IBMBluemix.initialize(RuntimeEnvironment.getApplication(), applicationId, applicationRoute, applicationSecret);
    }

    protected String initialize() throws Exception {
        // Uses the default id and secret with this server's route, and returns the success message
        // or throws the fault.
        return await(initialize(APP_ID, route, SECRET));
    }

    /**
     * Blocks until the task ends and rethrows its error, so a faulted task fails the test with its
     * real cause.
     */
    protected static <T> T await(Task<T> task) throws Exception {
        task.waitForCompletion();
        if (task.isFaulted()) {
            throw task.getError();
        }
        return task.getResult();
    }

    /**
     * Expects a faulted task and returns its message. On success getError is null, and getMessage
     * then throws NullPointerException.
     */
    protected static String errorOf(Task<?> task) throws InterruptedException {
        task.waitForCompletion();
        return task.getError().getMessage();
    }
}
