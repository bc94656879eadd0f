/*
 * Holds the SDK's process-wide configuration in a single instance. initializeConfiguration creates
 * it and checks the application id, secret and route. It derives a base URL, host name and rewrite
 * domain from the route, then reads the app version, the SDK version from a bundled properties
 * resource and an optional JSON asset of plugin and general settings, and finally sets up logging.
 * getInstance throws unless that instance exists. The instance also owns the current device and
 * the authenticated user: setSecurityToken posts a token to the MAS users endpoint and, on a valid
 * reply, makes its candidate user the current user and records the user and device uuids. Outcomes
 * are delivered through bolts Tasks, each completed by its own TaskCompletionSource.
 */
package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBMBluemixConfig {

    /**
     * Log tag for every IBMLogger call in this class; it is the fully qualified class name.
     */
    private static final String TAG = IBMBluemixConfig.class.getName();

    /**
     * Asset opened from the application's assets during initialization; when it cannot be opened,
     * initialization continues without it.
     */
    private static final String DEFAULT_CONFIGURATION_JSON_FILE_PATH = "dev_config.json"; //$NON-NLS-1$
    /**
     * Key of a JSON array in the asset whose entries must each be objects with a "class" string
     * and may carry a "parameters" object.
     */
    private static final String PROPERTY_NAME_PLUGINS = "plugins"; //$NON-NLS-1$
    /**
     * Key whose value, when it is a JSON array, lists the categories handed to
     * IBMLogger.initializeLogger; any other type, or no key at all, yields an empty set.
     */
    private static final String PROPERTY_NAME_LOG_LEVEL = "logCategories"; //$NON-NLS-1$

    /**
     * Key read from service.properties; an absent or empty value fails initialization once the
     * resource has been found.
     */
    private static final String SERVICE_PROPERTY_VERSION = "version"; //$NON-NLS-1$
    /**
     * Stays null when the service.properties resource is not found, because that case is skipped
     * without an error.
     */
    private String version = null;

    private String applicationId = null;
    private String applicationSecret = null;
    private String baasUrl = null;
    private String applicationHostName = null;

    /**
     * Chosen from the route: PRODUCTION_BLUEMIX_DOMAIN unless the base URL contains "stage1", in
     * which case one of the two stage1 forms below is used.
     */
    private String rewriteDomain = null;

    private static final String PRODUCTION_BLUEMIX_DOMAIN = "ng.bluemix.net"; //$NON-NLS-1$
    private static final String STAGE1_BLUEMIX_DOMAIN = "stage1.ng.bluemix.net"; //$NON-NLS-1$
    /**
     * The "$0" placeholder is filled with the route's subzone query value through replaceFirst;
     * for example, subzone=z2 puts z2 in place of $0.
     */
    private static final String STAGE1_SUBZONE_BLUEMIX_DOMAIN = "stage1-$0.ng.bluemix.net"; //$NON-NLS-1$
    
    private static final String HTTP_SCHEME = "http"; //$NON-NLS-1$
    private static final String HTTPS_SCHEME = "https"; //$NON-NLS-1$
    private static final String SLASH = "/"; //$NON-NLS-1$
    private static final String STAGE1 = "stage1"; //$NON-NLS-1$
    private static final String SUBZONE = "subzone"; //$NON-NLS-1$
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    private static final String NEWLINE = "\n"; //$NON-NLS-1$

    /**
     * Guarded by the class lock in getInstance and initializeConfiguration, and set back to null
     * when an initialization faults.
     */
    private static IBMBluemixConfig instance = null;

    private static final String MAS_SERVICE_ENDPOINT = "$0/mas/v1/apps/$1/users"; //$NON-NLS-1$
    private static final String MAS_USER_KEY = "user"; //$NON-NLS-1$
    private static final String MAS_DEVICE_KEY = "device"; //$NON-NLS-1$
    private static final String MAS_UUID_KEY = "uuid"; //$NON-NLS-1$
    private static final String EXTERNAL_MAS_ERROR = "MAS internal error"; //$NON-NLS-1$

    /**
     * setLocationProvider accepts a provider only when the caller's canonical class name equals
     * this value.
     */
    private static final String IBMLOCATION_CLASS_NAME = "com.ibm.mobile.services.location.IBMLocation"; //$NON-NLS-1$

    private Context context;

    /**
     * Keyed by plugin class name; a repeated name makes parseConfiguration throw.
     */
    private Map<String, JSONObject> pluginConfigurationMap;
    /**
     * Receives every top-level key of the JSON asset, including "plugins" itself, with its raw
     * org.json value.
     */
    private Map<String, Object> configurationSettingsMap;

    private String applicationVersion = null;

    private String applicationPackageName = null;

    /**
     * Replaced by a new device object at each initialization; its uuid is set only by a successful
     * setSecurityToken.
     */
    private IBMCurrentDeviceImpl currentDevice;
    
    /*
     * currentUser is null if the user has not yet been authenticated, or if
     * authentication failed
     */
    private IBMCurrentUserImpl currentUser = null;
    /*
     * untrustedCurrentUser is non-null only while an attempt is made to
     * authenticate the user's security token
     */
    private IBMCurrentUserImpl untrustedCurrentUser = null;

    /**
     * The only constructor is private, so instances come only from initializeConfiguration; all
     * fields stay null until internalInitializeConfiguration fills them.
     */
    private IBMBluemixConfig() {
    }

    /**
     * Throws instead of returning null, so callers need no null check. It returns the instance
     * once initializeConfiguration has assigned it, and throws again after a failed initialization
     * clears it.
     */
    public static synchronized IBMBluemixConfig getInstance() {
        if (instance == null) {
            throw new RuntimeException("Cannot use IBMBluemixConfig until after IBMBluemix.initializeSDK is called"); //$NON-NLS-1$
        }

        return instance;
    }

    /**
     * Only the first call creates and configures the instance. Later calls resolve immediately
     * with that same instance and ignore their arguments. The continuation logs the resulting
     * configuration before completing the returned task. On a fault it clears the instance, so
     * that a later call configures anew, and passes the fault through unchanged.
     */
    public static synchronized Task<IBMBluemixConfig> initializeConfiguration(IBMBluemix ibmBluemix, Context context,
            String applicationId, String applicationRoute, String applicationSecret) {
        // When ibmBluemix is null, nothing ever completes this source, so the returned task stays
        // pending.
        final Task<IBMBluemixConfig>.TaskCompletionSource taskSrc = Task.create();

        if (ibmBluemix != null) {
            if (instance == null) {
                // Assigned before the internal setup runs, because the continuation reads the
                // instance's fields to build its log message.
                instance = new IBMBluemixConfig();
                instance.internalInitializeConfiguration(context, applicationId, applicationRoute, applicationSecret).continueWith(
                        new Continuation<IBMBluemixConfig, Void>() {

                            @Override
                            public Void then(Task<IBMBluemixConfig> task) throws Exception {
                                if (!task.isFaulted()) {
                                    StringBuffer message = new StringBuffer();
                                    message.append("IBMBluemixConfig initialized with:").append(NEWLINE); //$NON-NLS-1$
                                    message.append("sdkVersion: ").append(instance.getVersion()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("applicationId: ").append(instance.getApplicationId()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("baasUrl: ").append(instance.getBaaSUrl()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("applicationHostName: ").append(instance.getApplicationHostName()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("X-Rewrite-Domain: ").append(instance.rewriteDomain).append(NEWLINE);  //$NON-NLS-1$
                                    message.append("applicationVersion: ").append(instance.getApplicationVersion()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("packageName: ").append(instance.getApplicationPackageName()).append(NEWLINE); //$NON-NLS-1$

                                    // Always non-null here, since internalInitializeConfiguration
                                    // creates the device before any of its checks.
                                    IBMCurrentDeviceImpl currentDevice = instance.currentDevice;
                                    message.append("deviceHardwareId: ").append(currentDevice.getHardwareId()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("deviceModel: ").append(currentDevice.getModel()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("devicePlatformId: ").append(currentDevice.getPlatform()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("devicePlatformVersion: ").append(currentDevice.getPlatformVersion()).append(NEWLINE); //$NON-NLS-1$
                                    message.append("deviceName").append(currentDevice.getName()).append(NEWLINE); //$NON-NLS-1$
                                    // A location line is added only when a provider was accepted
                                    // through setLocationProvider and it reports a last location.
                                    if (currentDevice.getLocationProvider() != null && currentDevice.getLocationProvider().getLastLocationAsString() != null) {
                                        message.append("currentLocation").append(currentDevice.getLocationProvider().getLastLocationAsString()).append(NEWLINE); //$NON-NLS-1$
                                    }
                                    IBMLogger.d(TAG, message.toString());

                                    // The inner task's result is the same instance, because
                                    // internalInitializeConfiguration completes with this.
                                    taskSrc.setResult(task.getResult());
                                } else {
                                    // Clearing the instance lets the next initializeConfiguration
                                    // call build a new one, and makes getInstance throw meanwhile.
                                    instance = null;
                                    taskSrc.setError(task.getError());
                                }
                                return null;
                            }
                        });
            } else {
                taskSrc.setResult(instance);
            }
        }

        return taskSrc.getTask();
    }

    /**
     * Only drops the current user; untrustedCurrentUser and the device uuid are left unchanged, so
     * a setSecurityToken call still pending can set a user again afterwards.
     */
    public void clearSecurityToken() {
        currentUser = null;
    }

    public String getApplicationHostName() {
        return applicationHostName;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationPackageName() {
        return applicationPackageName;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getBaaSUrl() {
        return baasUrl;
    }

    /**
     * Returns null for an absent key; values are those org.json produced, such as String, Number,
     * Boolean, JSONObject, JSONArray or JSONObject.NULL.
     */
    public Object getConfiguationSetting(String configKey) {
        return configurationSettingsMap.get(configKey);
    }

    /**
     * Builds a new JSONObject from the settings map on every call.
     */
    public JSONObject getConfiguationSettings() {
        return new JSONObject(configurationSettingsMap);
    }

    public Context getContext() {
        return context;
    }

    public IBMCurrentDevice getCurrentDevice() {
        return currentDevice;
    }

    public IBMCurrentUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns the implementation type rather than the IBMCurrentUser interface used by
     * getCurrentUser.
     */
    public IBMCurrentUserImpl getUntrustedCurrentUser() {
        return untrustedCurrentUser;
    }

    /**
     * An unknown plugin name gets a new empty JSONObject, which is not stored in the map, so
     * callers never receive null.
     */
    public JSONObject getPluginConfigurationSettings(String pluginName) {
        JSONObject pluginSettings = pluginConfigurationMap.get(pluginName);
        if (pluginSettings == null) {
            pluginSettings = new JSONObject();
        }
        return pluginSettings;
    }

    public String getRewriteDomain() {
        return rewriteDomain;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Runs synchronously and returns a task that is already complete. The checks run in order: id,
     * secret, route, URL parsing, package version, service.properties, development asset, logger.
     * The first failure sets the error and returns at once, so fields assigned by later steps keep
     * their earlier values.
     */
    private Task<IBMBluemixConfig> internalInitializeConfiguration(Context context, String id, String bluemixRoute, String secret) {
        final Task<IBMBluemixConfig>.TaskCompletionSource taskSrc = Task.create();
        this.context = context;
        // The maps are created before any check, so that parseConfiguration and
        // getConfiguationSetting below always find them.
        pluginConfigurationMap = new HashMap<String, JSONObject>();
        configurationSettingsMap = new HashMap<String, Object>();
        this.applicationPackageName = context.getPackageName();

        currentDevice = new IBMCurrentDeviceImpl();
        currentUser = null;

        // The id and the secret are rejected when blank after trimming, but the route only when
        // null or exactly empty; stored values keep any surrounding spaces.
        if (id == null || id.trim().equals(EMPTY_STRING)) {
            RuntimeException exception = new RuntimeException("Initialization failed because no applicationId was specified"); //$NON-NLS-1$
            taskSrc.setError(exception);

            return taskSrc.getTask();
        } else {
            this.applicationId = id;
        }

        if (secret == null || secret.trim().equals(EMPTY_STRING)) {
            RuntimeException exception = new RuntimeException("Initialization failed because no applicationSecret was specified"); //$NON-NLS-1$
            taskSrc.setError(exception);

            return taskSrc.getTask();
        } else {
            this.applicationSecret = secret;
        }

        if (bluemixRoute == null || bluemixRoute.equals(EMPTY_STRING)) {
            RuntimeException exception = new RuntimeException("Initialization failed because no applicationRoute was specified."); //$NON-NLS-1$
            taskSrc.setError(exception);

            return taskSrc.getTask();
        }

        try {
            // Strips at most one leading and one trailing slash, so "/app.example.net/" becomes
            // "app.example.net".
            bluemixRoute = removeSlashes(bluemixRoute);

            if (!bluemixRoute.startsWith(HTTP_SCHEME)) {
                bluemixRoute = HTTPS_SCHEME + "://" + bluemixRoute; //$NON-NLS-1$
            } else if (!bluemixRoute.startsWith(HTTPS_SCHEME) && bluemixRoute.indexOf("bluemix") != -1) { //$NON-NLS-1$
                bluemixRoute = bluemixRoute.substring(4);
                bluemixRoute = HTTPS_SCHEME + bluemixRoute;
            }

            // Throws MalformedURLException for a route that cannot be parsed, which the catch
            // below turns into a faulted task.
            URL url = new URL(bluemixRoute);
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(url.getProtocol()).append("://").append(url.getHost()); //$NON-NLS-1$
            if (url.getPort() != -1) {
                urlBuffer.append(":").append(url.getPort()); //$NON-NLS-1$
            }

            this.baasUrl = urlBuffer.toString();

            // The first dot-separated label of the host becomes applicationHostName, for example
            // "app" from "app.example.net".
            String[] urlPaths = url.getHost().split("\\."); //$NON-NLS-1$
            if (urlPaths != null && urlPaths.length > 0) {
                this.applicationHostName = urlPaths[0];
            }

            // The test searches the whole base URL, so "stage1" anywhere in the host selects the
            // staging domains.
            if (this.baasUrl.indexOf(STAGE1) == -1) {
                this.rewriteDomain = PRODUCTION_BLUEMIX_DOMAIN;
            } else {
                /*
                 * staging has a different domain value, and when a subzone is
                 * configured, it is read from the URL's "subzone" query
                 * parameter.
                 */
                String query = url.getQuery();
                // With no query, or a blank one, the plain stage1 domain is used.
                if (query == null || query.trim().equals(EMPTY_STRING)) {
                    this.rewriteDomain = STAGE1_BLUEMIX_DOMAIN;
                } else {
                    // With query "a=1&subzone=z2", the second pair matches and z2 becomes the
                    // subzone. Pairs such as "subzone=" or "subzone=a=b" do not split into exactly
                    // two parts and are skipped.
                    String[] queryElements = query.split("&"); //$NON-NLS-1$
                    String subZoneValue = null;
                    for (String kvPair : queryElements) {
                        String[] kvParts = kvPair.split("="); //$NON-NLS-1$
                        if ((kvParts.length == 2) && (kvParts[0].equals(SUBZONE))) {
                            subZoneValue = kvParts[1];
                            break;
                        }
                    }

                    if (subZoneValue == null || subZoneValue.equals(EMPTY_STRING)) {
                        this.rewriteDomain = STAGE1_BLUEMIX_DOMAIN;
                    } else {
                        this.rewriteDomain = STAGE1_SUBZONE_BLUEMIX_DOMAIN.replaceFirst("\\$0", subZoneValue); //$NON-NLS-1$
                    }
                }
            }

        } catch (MalformedURLException e) {
            RuntimeException exception = new RuntimeException("Invalid applicationRoute: " + e.getLocalizedMessage()); //$NON-NLS-1$
            taskSrc.setError(exception);

            return taskSrc.getTask();
        }

        // Load the application specific variables
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        // Flag 0 asks for no extra package details; only versionName is used. An unknown package
        // name falls back to "0.0".
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            this.applicationVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            IBMLogger.e(TAG, e.getLocalizedMessage());
            this.applicationVersion = "0.0"; //$NON-NLS-1$
        }

        // Validate the version file exists
        InputStream propertiesInputStream = this.getClass().getResourceAsStream("service.properties"); //$NON-NLS-1$
        // The resource is looked up relative to this class's package. When it is absent, the SDK
        // version stays null and initialization continues.
        if (propertiesInputStream != null) {
            // Init the settings instance from the service.properties
            Properties servicePropertiesFile = new Properties();

            try {
                servicePropertiesFile.load(propertiesInputStream);

                this.version = servicePropertiesFile.getProperty(SERVICE_PROPERTY_VERSION);

                if (this.version == null || this.version.equals(EMPTY_STRING)) {
                    RuntimeException exception = new RuntimeException("No version set for IBMBluemix"); //$NON-NLS-1$
                    taskSrc.setError(exception);

                    return taskSrc.getTask();
                }
            } catch (IOException e) {
                RuntimeException exception = new RuntimeException("Unable to parse service.properties file for " + this.getClass().getCanonicalName()); //$NON-NLS-1$
                taskSrc.setError(exception);

                return taskSrc.getTask();
            } finally {
                try {
                    // Runs on every path through the try, including the early returns above.
                    propertiesInputStream.close();
                } catch (IOException e) {
                    RuntimeException exception = new RuntimeException("Unable to close service.properties file for " + this.getClass().getCanonicalName()); //$NON-NLS-1$
                    taskSrc.setError(exception);

                    return taskSrc.getTask();
                }
            }
        }

        try {
            // The development configuration asset is optional. A missing file ends in the
            // IOException handler and is ignored, and malformed JSON is only logged. A
            // RuntimeException from parseConfiguration faults the task.
            InputStream inputStream = context.getAssets().open(DEFAULT_CONFIGURATION_JSON_FILE_PATH);
            try {
                // Runs inside its own try, so the stream is closed through closeQuietly whether
                // parsing succeeds or throws.
                JSONObject configurationJson = IBMBluemixUtils.parseJsonStream(inputStream);
                IBMLogger.w(TAG, "#### LOADING INTERNAL IBM DEVELOPMENT CONFIGURATION FROM: " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file ####");//$NON-NLS-1$
                parseConfiguration(configurationJson);
            } catch (JSONException e) {
                IBMLogger.d(TAG, "Failed to parse " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file.", e);
            } catch (RuntimeException e) {
                // Fields set by earlier steps stay on the object, but initializeConfiguration
                // clears the instance when this task faults.
                taskSrc.setError(e);

                return taskSrc.getTask();
            } finally {
                IBMBluemixUtils.closeQuietly(inputStream);
            }
        } catch (IOException e) {
            // A missing development configuration file is not an error
        }
        
        // Configure the logger from the configuration settings
        Object logLevelObject = getConfiguationSetting(PROPERTY_NAME_LOG_LEVEL);
        // For example, ["network","ui"] yields a set of both names; entries that getString cannot
        // read are logged and skipped.
        Set<String> logLevels = new HashSet<String>();
        
        if (logLevelObject instanceof JSONArray) {
            JSONArray logLevelArray = (JSONArray)logLevelObject;
            for (int i = 0; i < logLevelArray.length(); i++) {
                try {
                    logLevels.add(logLevelArray.getString(i));
                } catch (JSONException e) {
                    IBMLogger.d(TAG, "Failed to load logLevel: " + e.getLocalizedMessage(), e);
                }
            }
        }
        
        IBMLogger.initializeLogger(logLevels);

        // The result is set only after the logger has been configured, so callers that continue
        // from the task see logging already in place.
        taskSrc.setResult(this);

        return taskSrc.getTask();
    }

    /**
     * First fills pluginConfigurationMap, then copies every top-level key into
     * configurationSettingsMap. Any JSONException becomes a RuntimeException with a fixed message.
     * A duplicate class name throws after the earlier plugins are already stored and before any
     * setting is copied; for example, plugins [{"class":"A"},{"class":"A"}] stores A once and then
     * fails.
     */
    private void parseConfiguration(JSONObject configurationJson) {
        try {
            JSONArray pluginsList = null;
            // When "plugins" is present but is not an array, getJSONArray throws and parsing fails
            // as a whole.
            if (configurationJson.has(PROPERTY_NAME_PLUGINS)) {
                pluginsList = configurationJson.getJSONArray(PROPERTY_NAME_PLUGINS);
            }

            if (pluginsList != null) {
                for (int i = 0; i < pluginsList.length(); i++) {
                    JSONObject pluginObject = pluginsList.getJSONObject(i);
                    String className = pluginObject.getString("class"); //$NON-NLS-1$

                    JSONObject pluginParameters = null;
                    if (pluginObject.has("parameters")) { //$NON-NLS-1$
                        pluginParameters = pluginObject.getJSONObject("parameters"); //$NON-NLS-1$
                    } else {
                        // A plugin without parameters is stored with an empty object, matching
                        // what getPluginConfigurationSettings returns for unknown names.
                        pluginParameters = new JSONObject();
                    }

                    if (pluginConfigurationMap.containsKey(className)) {
                        throw new RuntimeException("Duplicate plugin className " + className); //$NON-NLS-1$
                    } else {
                        pluginConfigurationMap.put(className, pluginParameters);
                    }
                }
            }

            //Parse the configuration settings
            @SuppressWarnings("rawtypes")
            Iterator keyIt = configurationJson.keys();
            // The iterator is raw, so each key is checked to be a String before it is used.
            while (keyIt.hasNext()) {
                Object keyObj = keyIt.next();
                if (keyObj instanceof String) {
                    String key = (String) keyObj;
                    Object valueObj = configurationJson.get(key);
                    
                    configurationSettingsMap.put(key, valueObj);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException("Failed parsing settings from configuration.json"); //$NON-NLS-1$
        }
    }

    /**
     * Removes at most one slash from each end, so "//x//" becomes "/x/". It is called only after
     * the route has been checked to be non-null.
     */
    private String removeSlashes(String value) {
        String newValue = value;
        if (newValue.startsWith(SLASH)) {
            newValue = newValue.substring(1);
        }
        if (newValue.endsWith(SLASH)) {
            newValue = newValue.substring(0, newValue.length() - 1);
        }

        return newValue;
    }

    public final void setLocationProvider(IBMLocationProvider locationProvider, Object caller) {
        // A null caller throws NullPointerException here; any other caller class is logged and
        // ignored.
        if (caller.getClass().getCanonicalName().equals(IBMLOCATION_CLASS_NAME)) {
            currentDevice.setLocationProvider(locationProvider);
        } else {
            IBMLogger.w(TAG, caller.getClass().getCanonicalName() + " is not an approved IBMLocationProvider implementation.  Operation ignored."); //$NON-NLS-1$
        }
    }

    /**
     * Verifies a token by posting it to the MAS users endpoint. untrustedCurrentUser holds the
     * candidate user while the request is in flight. It is cleared on every failure path and on
     * success, where the call's own user is promoted to currentUser. A second call while one is
     * pending replaces the field.
     */
    public Task<IBMCurrentUser> setSecurityToken(IBMBluemix.IBMSecurityProvider provider, String securityToken) {
        final Task<IBMCurrentUser>.TaskCompletionSource taskSrc = Task.create();
        // The candidate user is assigned before the checks, so every early failure below must
        // clear the field again.
        untrustedCurrentUser = new IBMCurrentUserImpl();
        untrustedCurrentUser.setSecurityToken(securityToken);
        untrustedCurrentUser.setSecurityProvider(provider);
        if (provider == null) {
            RuntimeException exception = new RuntimeException("Unrecognized security provider.  Cannot set security token."); //$NON-NLS-1$
            taskSrc.setError(exception);
            untrustedCurrentUser = null;
        } else if (securityToken == null || securityToken.equals(EMPTY_STRING)) {
            RuntimeException exception = new RuntimeException("Invalid security token.  Token cannot be null."); //$NON-NLS-1$
            taskSrc.setError(exception);
            untrustedCurrentUser = null;
        } else {
            try {
                // Create the Mutable HTTP Request
                IBMMutableHttpRequestImpl httpRequest = new IBMMutableHttpRequestImpl();
                httpRequest.setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST);

                // Setup the HTTP URL
                // Replace placeholders
                String servicePathStr = MAS_SERVICE_ENDPOINT.replaceFirst("\\$0", baasUrl).replaceFirst("\\$1", applicationId); //$NON-NLS-1$ //$NON-NLS-2$
                URL httpUrl = new URL(servicePathStr);
                httpRequest.setUrl(httpUrl);
                // Issue the dispatch request. The reply is checked against this call's user, as a
                // later call replaces the field.
                final IBMCurrentUserImpl candidateUser = untrustedCurrentUser;
                // The request carries the candidate user; the reply is handled in the
                // continuation, which completes taskSrc.
                Task<IBMHttpResponse> dispatchTask = httpRequest.sendRequest(candidateUser);
                dispatchTask.continueWith(new Continuation<IBMHttpResponse, Void>() {

                    @Override
                    public Void then(Task<IBMHttpResponse> task) throws Exception {
                        String externalMasErrorMessage = null;
                        String internalMasErrorMessage = null;
                        String uuidOfUser = null;
                        String uuidOfDevice = null;

                        // A transport failure is reported to the caller only with the generic
                        // EXTERNAL_MAS_ERROR, while the underlying error is logged at debug level.
                        if (task.isFaulted()) {
                            IBMLogger.d(TAG, task.getError().getLocalizedMessage(), task.getError());
                            externalMasErrorMessage = EXTERNAL_MAS_ERROR;
                            RuntimeException exception = new RuntimeException(EXTERNAL_MAS_ERROR);
                            taskSrc.setError(exception);
                            IBMLogger.e(TAG, externalMasErrorMessage);

                            untrustedCurrentUser = null;

                        } else {
                            IBMHttpResponse httpResponse = task.getResult();
                            IBMLogger.d(TAG, "Call to MAS had httpResponse = " + httpResponse.getHttpResponseCode());
                            InputStream inputStreamResponse = httpResponse.getInputStream();
                            JSONObject jsonResponseOfMAS = null;
                            try {
                                jsonResponseOfMAS = IBMBluemixUtils.parseJsonStream(inputStreamResponse);
                            } catch (JSONException e) {
                                // A body that is not JSON, such as an error page, is handled as an empty one.
                                IBMLogger.d(TAG, e.getLocalizedMessage(), e);
                            }

                            /*
                             * A successful MAS response is expected to carry
                             * {"device" : {"uuid" : "string"}, "user" : {"uuid"
                             * : "string" }}.
                             * 
                             * externalMasErrorMessage describes the problem to
                             * clients; internalMasErrorMessage is only logged.
                             */
                            if (jsonResponseOfMAS != null) {
                                // Verify it is an http 200 response
                                if (httpResponse.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
                                    // For a status other than 200, the parsed body text becomes
                                    // part of the message that callers receive.
                                    externalMasErrorMessage = "Invalid security token.  MAS response: " + jsonResponseOfMAS.toString();
                                } else {
                                    // Retrieve the uuid field from the "user"
                                    // and "device" fields
                                    String lookingForField = MAS_USER_KEY;
                                    // lookingForField tracks the key being read, so the
                                    // JSONException handler names it: a missing "device" object
                                    // gives "Missing device json content", and a missing user uuid
                                    // gives "Missing uuid json content".
                                    Object userJSONObj;
                                    try {
                                        userJSONObj = jsonResponseOfMAS.get(lookingForField);
                                        if (userJSONObj instanceof JSONObject) {
                                            JSONObject userJSONObject = (JSONObject) userJSONObj;
                                            lookingForField = MAS_UUID_KEY;
                                            uuidOfUser = userJSONObject.getString(lookingForField);
                                            if (uuidOfUser == null || uuidOfUser.equals(EMPTY_STRING)) {
                                                internalMasErrorMessage = "Missing user uuid";
                                            }
                                        } else {
                                            // A later device failure overwrites this message, so
                                            // only the last internal problem is logged, but any
                                            // one of them fails the call.
                                            internalMasErrorMessage = "Missing user json content";
                                        }

                                        lookingForField = MAS_DEVICE_KEY;
                                        Object deviceJSONObj = jsonResponseOfMAS.get(lookingForField);
                                        if (deviceJSONObj instanceof JSONObject) {
                                            JSONObject deviceJSONObject = (JSONObject) deviceJSONObj;
                                            lookingForField = MAS_UUID_KEY;
                                            uuidOfDevice = deviceJSONObject.getString(lookingForField);
                                            if (uuidOfDevice == null || uuidOfDevice.equals(EMPTY_STRING)) {
                                                internalMasErrorMessage = "Missing device uuid";
                                            }
                                        } else {
                                            internalMasErrorMessage = "Missing device json content";
                                        }
                                    } catch (JSONException e) {
                                        internalMasErrorMessage = "Missing " + lookingForField + " json content";
                                    }
                                }
                            } else {
                                internalMasErrorMessage = "Response Body was empty";
                            }
                            // Success needs both messages null: a 200 status and a parseable body
                            // whose user and device objects each carry a non-empty uuid.
                            if (internalMasErrorMessage == null && externalMasErrorMessage == null) {
                                /*
                                 * The token was accepted: promote the
                                 * untrusted user and set the user and device
                                 * uuids
                                 */
                                currentUser = candidateUser;
                                // The user promoted is the one this call created, not whatever the
                                // field now holds, so a newer pending call keeps its own candidate
                                // until its reply arrives.
                                untrustedCurrentUser = null;
                                currentUser.setUuid(uuidOfUser);
                                /*
                                 * Log a change of an already set device uuid
                                 * before overwriting it
                                 */
                                if (currentDevice.getUuid() != null && !currentDevice.getUuid().equals(uuidOfDevice)) {
                                    IBMLogger.d(TAG, "uuid of device changed. This should not happen.  Previous device uuid: " + currentDevice.getUuid()
                                            + ", New device uuid:  " + uuidOfDevice);
                                }
                                // The device uuid is overwritten even when it changed; the first
                                // successful call sets it from null.
                                currentDevice.setUuid(uuidOfDevice);

                                StringBuffer securityContextChangedMessage = new StringBuffer("Security Token Changed: ");
                                securityContextChangedMessage.append(NEWLINE);
                                securityContextChangedMessage.append("User uuid: ").append(currentUser.getUuid()).append(NEWLINE);
                                securityContextChangedMessage.append("Device uuid: ").append(currentDevice.getUuid()).append(NEWLINE);
                                // The provider is non-null here, because a null provider was
                                // rejected before the request was sent.
                                securityContextChangedMessage.append("Security Provider: ").append(currentUser.getSecurityProvider().toString()).append(NEWLINE);
                                IBMLogger.d(TAG, securityContextChangedMessage.toString());

                                taskSrc.setResult(currentUser);
                            }
                            else {
                                // A failure found only by the internal checks gets the generic
                                // message, so its detail goes to the debug log and not to the
                                // caller.
                                if (externalMasErrorMessage == null) {
                                    externalMasErrorMessage = EXTERNAL_MAS_ERROR;
                                }
                                RuntimeException exception = new RuntimeException(externalMasErrorMessage);
                                taskSrc.setError(exception);
                                IBMLogger.e(TAG, externalMasErrorMessage);
                                if (internalMasErrorMessage != null) {
                                    IBMLogger.d(TAG, internalMasErrorMessage);
                                }
                                untrustedCurrentUser = null;

                            }

                        }

                        /*
                         * regardless of whether the security token was
                         * accepted, clear out untrustedCurrentUser
                         */
                        untrustedCurrentUser = null;
                        return null;
                    }
                });
            } catch (MalformedURLException e) {
                // Reached when the endpoint text is not a valid URL; the caller again gets only
                // the generic message.
                IBMLogger.d(TAG, e.getLocalizedMessage(), e);
                String externalMasErrorMessage = EXTERNAL_MAS_ERROR;
                IBMLogger.e(TAG, externalMasErrorMessage);
                RuntimeException exception = new RuntimeException(externalMasErrorMessage);
                taskSrc.setError(exception);

                untrustedCurrentUser = null;
            }
        }
        // When the request was dispatched, the returned task is still pending and is completed
        // later by the continuation; the earlier failures return it already faulted.
        return taskSrc.getTask();
    }
}
