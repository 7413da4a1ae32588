package com.obmelia.drmagent.v2.qos;

import java.util.List;
import java.util.UUID;

/**
 * Quality of service information collected while content is downloaded and played: per playback session (bit-rate
 * switches, fragments downloaded, errors) and for the network.
 */
public interface QOSManager {

    List<UUID> getSessionIdentifiers();

    QOSInfo.PlaybackStatistics getPlaybackStatistics(UUID sessionId);

    QOSInfo.NetworkStatistics getNetworkStatistics();

    void clearNetworkStatistics();

    boolean isQOSEnabled();

    void clearPlaybackStatistics(UUID sessionId);
}
