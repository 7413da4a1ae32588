package com.obmelia.drmagent.v2.async;

/**
 * Asynchronous DRMAgent operations
 */
public class DRMAgentAsyncHelper {

}
