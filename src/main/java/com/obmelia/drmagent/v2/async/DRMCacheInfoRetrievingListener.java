/*
 * Declares an empty public listener interface with no methods to implement.
 */
package com.obmelia.drmagent.v2.async;

public interface DRMCacheInfoRetrievingListener {

}
