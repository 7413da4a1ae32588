package tv.qualelor.agent;

/**
 * Network counters read by DeviceInfo.getNetStats: totals over all interfaces and the mobile part.
 */
final class NetStat {
    long totalTxPackets;
    long totalTxErrors;
    long totalTxBytes;
    long totalRxPackets;
    long totalRxErrors;
    long totalRxBytes;
    long mobileTxPackets;
    long mobileTxErrors;
    long mobileTxBytes;
    long mobileRxPackets;
    long mobileRxErrors;
    long mobileRxBytes;
}
