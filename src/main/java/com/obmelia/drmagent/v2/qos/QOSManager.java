package com.obmelia.drmagent.v2.qos;

/**
 * This interface declares no methods, so implementing it adds no obligations and it serves only as
 * a type.
 */
public interface QOSManager {
}
