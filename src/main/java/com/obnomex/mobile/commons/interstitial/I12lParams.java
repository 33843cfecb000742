package com.obnomex.mobile.commons.interstitial;

/**
 * All params
 * 
 *
 */
public interface I12lParams {

	/**
	 * Name in the shared preferences under which the whole i12l data is stored 
	 */
	public static final String I12L_SHARED_PREFS_KEY = "i12l.sharedPrefs";
	
	/**
	 * Name in the shared preferences under which the i12l configuration data is stored
	 */
	public static final String I12L_SHARED_PREFS_CONFIG_KEY = "i12l.config";
	
	/**
	 * Name of the json config file param
	 */
	public static final String I12L_PROP_CONFIG_FILE = "i12l.configFile";
	
	/**
	 * Name of the i12l paid param
	 */
	public static final String I12L_PROP_APP_PAID = "i12l.paid";

}
