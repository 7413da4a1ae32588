package com.vallatia.whitebeam.cordova.event;

/**
 * Configuration of Analytics module.
 */
public class AnalyticsConfiguration {
}
