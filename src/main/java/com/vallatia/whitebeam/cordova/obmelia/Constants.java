/*
 * Shared content field key names, from DRM content format through title, plus a fixed retry count
 * for callers to read.
 */
package com.vallatia.whitebeam.cordova.obmelia;

public class Constants {


	public static String contentFormatKey = "CONTENT_DRM_CONTENT_FORMAT";
	public static String schemeKey = "CONTENT_DRM_SCHEME";
	public static String uriKey = "CONTENT_URI";
	public static String customDataKey = "CONTENT_CUSTOM_DATA";
	public static String licenseUrlOverrideKey = "CONTENT_LICENSE_ACQUISITION_URL_OVERRIDE";
	public static String titleKey = "CONTENT_TITLE";

	/**
	 * Declared final, unlike the keys above, so its value of 2 cannot be reassigned at run time.
	 */
	public static final Integer maxRetries = 2;


}
