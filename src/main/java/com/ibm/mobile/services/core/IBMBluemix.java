package com.ibm.mobile.services.core;

import android.content.Context;
import android.content.pm.PackageManager;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;

/**
 * The {@code IBMBluemix} class facilitates interactions with Bluemix.
 */
public final class IBMBluemix {

    /**
     * Network Security Providers
     */
    public enum IBMSecurityProvider {
        /**
         * Google Security Provider
         */
        GOOGLE,
        /**
         * Worklight Security Provider
         */
        WORKLIGHT
    };

	private static final String TAG = IBMBluemix.class.getName();
	private static IBMBluemix instance = null;
	private static Task<String> initializeTask = null;
	
	// List of permissions required for the BlueMix SDK to function
	private static String[] requiredPermissions = new String[] {
			"android.permission.INTERNET",
			"android.permission.ACCESS_WIFI_STATE",
	};
	
	/**
	 * The only instance is created inside initialize, where its null or non-null state records
	 * whether setup has started.
	 */
	private IBMBluemix(){ }
	
	/**
     * Clears the security token.
     */
	public static void clearSecurityToken() {
		IBMBluemixConfig.getInstance().clearSecurityToken();
    }
	
	/**
     * Returns the current device.
     * 
     * @return The current device.
     */
    public static IBMCurrentDevice getCurrentDevice() {
    	return IBMBluemixConfig.getInstance().getCurrentDevice();
    }
    
    /**
     * Returns the current user.
     * 
     * @return The current user.
     */
    public static IBMCurrentUser getCurrentUser() {
    	return IBMBluemixConfig.getInstance().getCurrentUser();
    }

    /**
     * Returns the version of the Bluemix SDK as a string.
     * 
     * @return The current version.
     */
    public static String getVersion() {
    	return IBMBluemixConfig.getInstance().getVersion();
    }
    
    /**
     * Initializes the Bluemix SDK after checking that the required permissions are granted.
     * 
     * @param context
     *            The android.content.Context
     * @param applicationId
     *            Specifies the application identifier.
     * @param applicationRoute
     *            Specifies the application route.
     * @param applicationSecret
     *            Specifies the application secret.
     * @return The result of the initialization.
     */
    public synchronized static Task<String> initialize(final Context context, String applicationId, String applicationRoute, String applicationSecret) {
	    final Task<String>.TaskCompletionSource tcs = Task.create();
    	// The instance is assigned before the permission checks and the asynchronous
    	// configuration, so a call made while an earlier one is still pending is handed that
    	// call's task.
    	if(instance == null) {
	    	instance = new IBMBluemix();
	    	initializeTask = tcs.getTask();
	    	String errorMessage = null;
	    	// The loop stops at the first missing permission, so the error names only that one.
	    	for (String requiredPermission : requiredPermissions) {
	    		int res = context.checkCallingOrSelfPermission(requiredPermission);
	            if (res != PackageManager.PERMISSION_GRANTED) {
	            	errorMessage = "Require permission not found. Please edit the AndroidManifest.xml and add the '" + requiredPermission + "'";
	            	// Clearing the instance lets the app call initialize again once the permission
	            	// is granted.
	            	instance = null;
	            	tcs.setError(new RuntimeException(errorMessage));
	                IBMLogger.e(TAG, errorMessage);
	                return tcs.getTask();
	            }
	        }
	    	
	    	IBMBluemixConfig.initializeConfiguration(instance, context, applicationId, applicationRoute, applicationSecret).continueWith(new Continuation<IBMBluemixConfig, Void>() {
		    	@Override
		    	public Void then(Task<IBMBluemixConfig> task) throws Exception {
		    		if(task.isFaulted())
		    		{
		    			String message = "IBMBluemix SDK failed to initialize. Cause: " + task.getError().getLocalizedMessage();
		    			IBMLogger.e(TAG, message);
		    			// Clearing the instance lets a later initialize call retry. This runs in
		    			// the continuation, outside the synchronized lock.
		    			instance = null;
		    			tcs.setError(new RuntimeException(message, task.getError()));
		    		}
		    		else
		    		{
		    		    IBMBluemixConfig config = task.getResult();
		    		    StringBuffer initMessageBuffer = new StringBuffer();
		    		    // getSimpleName gives "IBMBluemix", so this line reads "IBMBluemix SDK
		    		    // initialization successful."
		    		    initMessageBuffer.append(instance.getClass().getSimpleName() + " SDK initialization successful.\n");
		    		    initMessageBuffer.append(instance.getClass().getSimpleName() + " SDK Version: " + config.getVersion() + "\n");
		    		    initMessageBuffer.append("BlueMix Target: " + config.getBaaSUrl() + "\n");
		    		    initMessageBuffer.append("applicationId: " + config.getApplicationId());	  
		    		    IBMLogger.i(TAG, initMessageBuffer.toString());
		    		    // The task's result is the same text that was just logged.
		    		    tcs.setResult(initMessageBuffer.toString());
		            }
		    		return null;
		    	}
		    });
	    	
		}
		else if (!initializeTask.isCompleted()) {
		    return initializeTask;
		}
		else {
		    // Repeated calls succeed without applying the new id, route or secret; the first
		    // successful arguments stay in effect.
		    tcs.setResult("IBMBluemix SDK initialization previously completed. No changes were made.");
		}
		return tcs.getTask();
	   }
	
    /**
     * Sets the security token.
     * 
     * @param provider
     *            The security provider to be used.
     * @param token
     *            The security token to be used.
     * @return A task object with the current user.
     */
   public static Task<IBMCurrentUser> setSecurityToken(IBMSecurityProvider provider, String token) {
	   return IBMBluemixConfig.getInstance().setSecurityToken(provider, token); 
   }
}
