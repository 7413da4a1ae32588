/*
 * Bundles an AnalyticsConfiguration and an EventInfo, each created fresh by the constructor.
 */
package com.vallatia.whitebeam.cordova.event;

/**
 * Analytics Information regarding the module.
 */
public class AnalyticsInfo {

	private AnalyticsConfiguration configuration;
	private EventInfo eventInfo;

	public AnalyticsInfo() {
		this.configuration = new AnalyticsConfiguration();
		this.eventInfo = new EventInfo();
	}
}
