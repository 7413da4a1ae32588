package tv.qualelor.agent;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Empty catch blocks and NPE catches are deliberate: every getter falls back to a neutral default
 * instead of throwing.
 */
@SuppressWarnings(value = { "EmptyCatchBlock", "PMD.AvoidCatchingNPE" })
public class DeviceInfo {
    public static final String logTag = DeviceInfo.class.getSimpleName();

    // Static helpers only; never instantiated.
    private DeviceInfo() {
    }

    public static String getAndroidId(Context appContext) {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAgentVersion() {
            return "2.4." + AgentVersion.VERSION;
    }

    // The packed code holds only the first four dot-separated numbers of the agent version, one
    // per byte.
    public static long getAgentVersionCode() {
        return encodeVersion(getAgentVersion());
    }

    /***
     * Consider all version component as 8 bit values package them into long
     *
     * @param version
     * @return long packed consistent version
     */
    private static long encodeVersion(String version) {
        long encodedVersion = 0;
        // Null or empty input gives 0. Tokens after the fourth are ignored, and missing ones count
        // as 0.
        if (!TextUtils.isEmpty(version)) {
            String[] versionTokens = version.split("\\.");
            try {
                long vNode1 = versionTokens.length > 0 ? Long.parseLong(versionTokens[0]) : 0;
                long vNode2 = versionTokens.length >= 2 ? Long.parseLong(versionTokens[1]) : 0;
                long vNode3 = versionTokens.length >= 3 ? Long.parseLong(versionTokens[2]) : 0;
                long vBuild = versionTokens.length >= 4 ? Long.parseLong(versionTokens[3]) : 0;
                // Any single non-numeric token sends the whole method to the catch, so the result
                // stays 0 rather than partly encoded.
                encodedVersion = packFourBytes(new long[] { vNode1, vNode2, vNode3, vBuild });
            } catch (NumberFormatException exception) {
                Log.e(logTag, "Can't detect numeric parent agent version - wrong format", exception);
            }
        }
        return encodedVersion;
    }
    /**
     * Current version of the application
     *
     * @param appContext
     *            my apps context
     * @return current version of the application
     */
    public static String getAppVersion(Context appContext) {
        String currentVersion = "";
        try {
            currentVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {// PMD.AvoidCatchingGenericException
            Log.e(logTag, "getAppVersion() Error get app version", e);
        }
        return currentVersion;
    }

    /***
     * Android device manufacturer
     *
     * @return the manufacturer of the product/hardware
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /***
     * Android device model
     *
     * @return the name of the overall product/hardware build
     */
    static String getModel() {
        return Build.MODEL;
    }

    /***
     * Wifi Mac Address
     *
     * @param appContext
     *            my apps context
     * @return hardware WiFi address if
     *         android.Manifest.permission.ACCESS_WIFI_STATE permission is granted
     */
    public static String getMacAddress(Context appContext) {
        // Returned unchanged when the Wi-Fi service or connection info is unavailable or reports
        // no address.
        String address = "00:00:00:00:00:00";
        try {
            WifiInfo info = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (info.getMacAddress() != null) {
                address = info.getMacAddress();
            }
        } catch (Exception e) {// PMD.AvoidCatchingGenericException
            Log.e(logTag, "Can't get MAC address", e);
        }
        return address;
    }

    /***
     * Get device IP address
     *
     * @return For current Android installed device
     */
    public static String getIpAddress() {
        // Returned only if no non-loopback address is found at all.
        String ipAddress = "0.0.0.0";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address. If a device has only
                    // non-loopback IPv6 addresses, the last one seen is returned instead.
                    if (!inetAddress.isLoopbackAddress()) {
                        ipAddress = inetAddress.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipAddress)) {
                            ipAddress = inetAddress.getHostAddress();
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (Exception exception) {// PMD.AvoidCatchingGenericException
            Log.e(logTag, "IP Address detection error", exception);
        }
        return ipAddress;
    }

    public static String getNetmask(Context appContext) {
        DhcpInfo dhcpInfo = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int node1 = dhcpInfo.netmask & 0xff; // PMD.AvoidUsingOctalValues false
        int node2 = (dhcpInfo.netmask >> 8) & 0xff;
        int node3 = (dhcpInfo.netmask >> 16) & 0xff;
        int node4 = (dhcpInfo.netmask >> 24) & 0xff;
        return String.format(Locale.US, "%d.%d.%d.%d", node1, node2, node3, node4);
    }

    /***
     * Convert ip address to the long value
     *
     * @param ipAddress
     *            ip address. sample: 203.0.113.2
     * @return ip address in long type or 0
     */
    static long ipToLong(String ipAddress) {
        long ipAddressResult = 0L;
        if (!TextUtils.isEmpty(ipAddress)) {
            String[] values = ipAddress.split("\\.");
            // Anything other than exactly four parts, or a non-numeric part, yields 0.
            if (4 == values.length) {
                try {
                    ipAddressResult = packFourBytes(new long[] { Long.parseLong(values[0]), Long.parseLong(values[1]), Long.parseLong(values[2]), Long.parseLong(values[3]) });
                } catch (NumberFormatException exception) {
                    Log.e(logTag, "Error while converting ip address to int", exception);
                }
            }
        }
        return ipAddressResult;
    }

    /**
     * The bytes of the first IPv4 address that the host resolves to.
     *
     * @throws UnknownHostException when it resolves to none
     */
    static byte[] ipv4Address(String host) throws UnknownHostException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address instanceof Inet4Address) {
                return address.getAddress();
            }
        }
        throw new UnknownHostException(host);
    }

    /***
     * Convert host to the long value
     *
     * @param domain
     *            sample: www.google.com
     * @return ip address in long type or 0
     */
    static long hostToLong(String domain) {
        long ipAddress = 0;
        try {
            // Blocks on a DNS lookup when given a host name, so do not call it on the main thread.
            ipAddress = ipToLong(InetAddress.getByName(domain).getHostAddress());
        } catch (UnknownHostException exception) {
            Log.e(logTag, "Can not get domain from ip address");
        }
        return ipAddress;
    }

    /***
     * Count set bits in the mask
     *
     * @param mask
     *            the mask
     * @return count of set bits
     */
    public static long countSetBits(long mask) {
        long count = 0;
        // Each pass clears the lowest set bit, so the loop runs once per set bit; e.g. 4294967040
        // (0xFFFFFF00) gives 24. Zero or a negative mask returns 0.
        while (0 < mask) {
            mask &= mask - 1;
            count += 1;
        }
        return count;
    }

    /***
     * Consider all version component as 8 bit values package them into long
     * {MAJOR ,MINOR, BUILD, PATCH}
     *
     * @param version
     *            x.y.z.w where x,y,z,w are unsigned 8 bit integers
     * @return configuration version code
     */
    static long encodeConfigurationVersion(String version) {
        return encodeVersionWithType(version, EncodingType.CONFIGURATION);
    }

    /***
     * Consider all version component as 8 bit values package them into long
     * {MAJOR ,MINOR, BUILD, PATCH}
     *
     * @param version
     *            x.y.z.w where x,y,z,w are unsigned 8 bit integers
     * @return application version code
     */
    static long encodeApplicationVersion(String version) {
        return encodeVersionWithType(version, EncodingType.APPLICATION);
    }

    // Each component is parsed on its own, so a bad component is logged and skipped while the
    // others still count. Components are expected to fit in 0..255, or they spill into the
    // neighbouring byte.
    private static long encodeVersionWithType(String version, EncodingType longEncoding) {
        long result = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] values = version.split("\\.");
            if (values.length > 0) {
                try {
                    // major
                    result = Long.parseLong(values[0]) << 24;
                } catch (NumberFormatException exception) {
                    Log.e(logTag, "Can't get version major", exception);
                }

                if (2 <= values.length) {
                    try {
                        // minor
                        result |= Long.parseLong(values[1]) << 16;
                    } catch (NumberFormatException exception) {
                        Log.e(logTag, "Can't get version minor", exception);
                    }
                }

                if (3 <= values.length) {
                    try {
                        // build
                        if (longEncoding.equals(EncodingType.APPLICATION)) {
                            result |= Long.parseLong(values[2]) << 8;
                        } else {
                            // Configuration versions put the third component in the low byte,
                            // where a fourth component is ORed in as well: "1.2.3" gives 16908291.
                            result |= Long.parseLong(values[2]);
                        }
                    } catch (NumberFormatException exception) {
                        Log.e(logTag, "Can't get version build_number", exception);
                    }
                }

                if (4 <= values.length) {
                    try {
                        // patch
                        result |= Long.parseLong(values[3]);
                    } catch (NumberFormatException exception) {
                        Log.e(logTag, "Can't get version patch", exception);
                    }
                }
            }
        }
        return result;
    }

    private static long packFourBytes(long[] values) {
        // Components are ORed, not masked, so each must be 0..255. E.g. {2,4,1,7} gives
        // 33554432+262144+256+7 = 33816839.
        return (values[0] << 24) | (values[1] << 16) | (values[2] << 8) | values[3];
    }

    /***
     * available memory of the device
     *
     * @param appContext
     *            my apps context
     * @return the available memory in kB
     */
    static long getAvailableMemoryKb(Context appContext) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // availMem is in bytes; integer division truncates to whole KB.
        return mi.availMem / 1024L;// KB
    }

    /***
     * how much memory is in use on the device (total minus available)
     *
     * @param appContext
     *            my apps context
     * @return used memory in KB, or 0 before API 16
     */
    static long getUsedMemoryKb(Context appContext) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // MemoryInfo.totalMem only exists from API 16, so older devices report 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? (mi.totalMem - mi.availMem) / 1024L : 0L; // KB
    }

    /***
     * @return milliseconds since boot
     */
    public static long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    /***
     * Android operation system version (Jel. Bean|Kitkat)
     *
     * @return android version
     */
    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /***
     * Reads the first three values of "/proc/loadavg"
     *
     * @return The average system load over the last 1, 5 and 15 minutes (float)
     *         or 0, 0, 0 perhaps in case than the procfs data cannot be
     *         accessed
     */
    static double[] getLoadAverages() {
        // Entries parsed before a failure keep their values; the rest stay 0.
        double[] result = { 0, 0, 0 };
        try {
            RandomAccessFile loadFile = new RandomAccessFile("/proc/loadavg", "r");
            // loadavg is a single line whose first three space-separated fields are the 1, 5 and
            // 15 minute averages.
            String[] tokens;
            try {
                tokens = loadFile.readLine().split(" ");
            } finally {
                loadFile.close();
            }
            result[0] = Double.parseDouble(tokens[0]);
            result[1] = Double.parseDouble(tokens[1]);
            result[2] = Double.parseDouble(tokens[2]);
        }
        // NumberFormatException |ArrayIndexOutOfBoundsException
        catch (Exception exception) {// PMD.AvoidCatchingGenericException
            Log.e(logTag, "Can't get CPU load average (1/5/10 min)", exception);
        }
        return result;
    }

    /***
     * parse "/proc/stat"
     *
     * @return the fifth space-separated token of the first line of
     *         "/proc/stat"<br/>
     *         Returns 0 case of an I/O error.
     */
    static long getCpuIdleTime() {
        long result = 0L;
        try {
            RandomAccessFile loadFile = new RandomAccessFile("/proc/stat", "r");
            String[] tokens;
            try {
                tokens = loadFile.readLine().split(" +");
            } finally {
                loadFile.close();
            }
            // Only I/O errors are caught; a parse or index failure propagates to the caller.
            result = Long.parseLong(tokens[4]);
        } catch (IOException e) {
            Log.e(logTag, "Can't get CPU idle", e);
        }
        return result;
    }

    /***
     *
     * @return net statistics
     */
    public static NetStat getNetStats() {
        NetStat netStat = new NetStat();
        netStat.totalTxPackets = TrafficStats.getTotalTxPackets();
        // TrafficStats offers no error counters, so all error fields are always 0. The packet and
        // byte counters may be TrafficStats.UNSUPPORTED on devices without support.
        netStat.totalTxErrors = 0L;
        netStat.totalTxBytes = TrafficStats.getTotalTxBytes();
        netStat.totalRxPackets = TrafficStats.getTotalRxPackets();
        netStat.totalRxErrors = 0L;
        netStat.totalRxBytes = TrafficStats.getTotalRxBytes();
        netStat.mobileTxPackets = TrafficStats.getMobileTxPackets();
        netStat.mobileTxErrors = 0L;
        netStat.mobileTxBytes = TrafficStats.getMobileTxBytes();
        netStat.mobileRxPackets = TrafficStats.getMobileRxPackets();
        netStat.mobileRxErrors = 0L;
        netStat.mobileRxBytes = TrafficStats.getMobileRxBytes();
        return netStat;
    }

    /***
     * Uses provider {@link LocationManager#GPS_PROVIDER} and {@link LocationManager#NETWORK_PROVIDER}
     *
     * @param appContext
     *            my apps context
     * @return location - the most recent of the two last known locations
     * <br>
     *         <strong>Prerequisite: androidManifest.xml: {@code <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION" />}</strong>
     */
    public static Location getBestLocation(Context appContext) {

        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = getProviderLocation(locationManager, LocationManager.GPS_PROVIDER);
        Location targetLocation = getProviderLocation(locationManager, LocationManager.NETWORK_PROVIDER);
        // GPS wins only when strictly newer. A tie or a missing GPS fix keeps the network fix, and
        // the result is null when neither provider has one.
        if (null != bestLocation) {
            if (null == targetLocation) {
                targetLocation = bestLocation;
            } else {
                if (bestLocation.getTime() > targetLocation.getTime()) {
                    targetLocation = bestLocation;
                }
            }
        }

        return targetLocation;
    }

    private static Location getProviderLocation(LocationManager locationManager, String provider) {
        Location result = null;

        try {
            // A disabled provider yields null without querying its last known location.
            if (locationManager.isProviderEnabled(provider)) {
                result = locationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException exception) {
            Log.e(logTag, "Cannot access Provider " + provider, exception);
        }
        return result;
    }

    /***
     * Returns a value indicating the type of the current network
     *
     * @param appContext
     *            my apps context
     * @return connection types: {@code ConnectivityManager} involved
     */
    public static Integer getConnectionType(Context appContext) {
        // Null, not a type constant, when there is no active network or no connectivity service.
        Integer result = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            result = connectivityManager.getActiveNetworkInfo().getType();
        }
        return result;
    }

    // Null when there is no active network. The subtype refines the type, e.g. the radio
    // technology of a mobile connection.
    public static Integer getConnectionSubtype(Context appContext) {
        Integer result = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            result = connectivityManager.getActiveNetworkInfo().getSubtype();
        }
        return result;
    }

    /***
     * RSSI of the current WiFi connection
     *
     * @param context my apps context
     * @return the signal strength
     */
    public static int getWifiRssi(Context context) {
        int RSSI = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi();
        return RSSI;
    }

    // Callbacks arrive on the listener until stopSignalListening is called with the same listener.
    public static void startSignalListening(Context appContext, PhoneStateListener phoneListener) {
        // --> SignalStrength
        ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public static void stopSignalListening(Context appContext, PhoneStateListener phoneListener) {
        ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * @param c my apps context
     * @return true if wifi is connected
     */
    public static boolean isWifiConnected(Context c) {
        NetworkInfo netInfo = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Also true while still connecting, not only once connected.
        return (netInfo != null && (netInfo.isConnectedOrConnecting()));
    }

    /**
     * @param c my apps context
     * @return is network connected
     */
    public static boolean isNetworkConnected(Context c) {
        NetworkInfo netInfo = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (netInfo != null && (netInfo.isConnectedOrConnecting()));
    }

    private enum EncodingType {
        CONFIGURATION, APPLICATION;
    }
}
