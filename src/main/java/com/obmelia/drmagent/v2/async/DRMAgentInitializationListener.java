package com.obmelia.drmagent.v2.async;

/**
 * Initialization callback for when instantiation of a <code>DRMAgent</code>
 * instance is performed asynchronously.
 */
public interface DRMAgentInitializationListener {

}
