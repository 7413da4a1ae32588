package com.obmelia.drmagent.v2.async;

/**
 * Callback which is used when a <code>DRMContent</code> is open asynchronously.
 */
public interface DRMContentOpenListener {

}
