/*
 * Holds the strings "0" and "1", set once in the constructor.
 */
package com.vallatia.whitebeam.cordova.event;

public class EventInfo {

	private String zeroValue;
	private String oneValue;

	public EventInfo() {
		this.zeroValue = "0";
		this.oneValue = "1";
	}

}
