package com.obmelia.drmagent.v2.async;

/**
 * Provides asynchronous operations for content processing
 */
public class DRMContentAsyncHelper {

}
