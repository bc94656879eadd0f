package com.ibm.mobile.services.core.service;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Convenience class for Bluemix services.
 */
public abstract class IBMBluemixService {
	
	protected String TAG = getClass().getName();
	protected JSONObject params;
	
	private final static String SERVICE_PROPERTY_VERSION = "version";
	
	private String version;
	
	
	public IBMBluemixService(){
		this.params = IBMBluemixConfig.getInstance().getPluginConfigurationSettings(getClass().getCanonicalName());
		Properties p = new Properties();
		//Retrieving raw file from resources
		InputStream input = getClass().getResourceAsStream("service.properties");
		
		// With no service.properties beside the subclass, version stays null and construction
		// still succeeds.
		if (input != null) {
			try {
				p.load(input);
				version = p.getProperty(SERVICE_PROPERTY_VERSION);
				//Throwing and exception if there is no version property or it is empty
				if(version == null || version.equals("")){
					// This is not caught by the IOException handler, so a missing or empty version
					// aborts construction; the finally block still closes the stream.
					throw new RuntimeException("No version set for service with class " + getClass().getCanonicalName());
				}
				
			} catch (IOException e) {
				IBMLogger.e(TAG, "Unable to parse service.properties file for " + getClass().getCanonicalName());
				// A read failure is tolerated and gives a placeholder version instead of failing
				// construction.
				version = "UNKNOWN";
			}finally{
				try {
					input.close();
				} catch (IOException e) {
					IBMLogger.e(TAG, "Unable to close service.properties file for " + getClass().getCanonicalName());
				}
			}
		}
		
	}

	/**
	 * Returns version of the service sdk.
	 */
	public String getVersion() {
		// Null when no service.properties resource was found.
		return version;
	}
	
	/**
	* Returns the class name of the service
	*/
	public String getName() {
		return getClass().getName();
	}
	
	/**
	 * Logs an initialization success message uniformly
	 */
	protected void logInitSuccess(){
		IBMLogger.i(TAG, getClass().getSimpleName() + " SDK initialization successful. \n" + getClass().getSimpleName() + " SDK Version: " + getVersion());
	}
	
	/**
	 * Whether the service's domain should be rewritten; true by default.
	 */
	public boolean shouldRewriteDomain(){
		return true;
	}
	
}
