package com.obmelia.drmagent.v2;

import java.util.HashMap;
import java.util.Map;

/**
 * The DRM Agent Configuration is used to define runtime parameters of the Agent such as the HTTP user agent
 * and HTTP connection handling
 */
public class DRMAgentConfiguration
{
    private HTTPConnectionHelper httpConnectionHelper;

    private String userAgent;

    /**
     * In seconds, with a default of 15.
     */
    private int httpConnectionTimeout = 15;

    /**
     * In seconds, with a default of 15.
     */
    private int httpConnectionDataTimeout = 15;

    /**
     * Defaults to false.
     */
    private boolean trustAllCertificates = false;

    /**
     * Defaults to 3 seconds.
     */
    private int numSecondsToIgnoreSameError = 3;

    private boolean ignoreMimetypeValidationErrors = true;

    private String contentCachePath;

    private boolean useHeadlessHLS = false;

    private String joinDomainFriendlyName;

    /**
     * Starts as an empty map; setDeviceProperties replaces it with a copy.
     */
    private Map<String, Object> deviceProperties = new HashMap<String, Object>();

    private DRMLicenseAcquisitionHandler licenseAcquisitionHandler;

    private boolean qosEnabled = false;

    private boolean offlineMode = false;

    /**
     * All defaults come from the field initializers.
     */
    public DRMAgentConfiguration()
    {
    }

    /**
     * Is qos enabled
     *
     * @return true if QoS is enabled
     */
    public final boolean isQosEnabled()
    {
        return qosEnabled;
    }

    /**
     * Sets whether QoS is enabled.
     *
     * @param qosEnabled true to enable QoS
     */
    public final void setQosEnabled( boolean qosEnabled )
    {
        this.qosEnabled = qosEnabled;
    }

    /**
     * @return the *data* timeout of HTTP connections in seconds
     */
    public final int getHttpConnectionDataTimeout()
    {
        return httpConnectionDataTimeout;
    }

    /**
     * Set *data* timeout of HTTP connection in seconds
     *
     * @param httpTimeout timeout in seconds
     */
    public final void setHttpConnectionDataTimeout( int httpTimeout )
    {
        // There is no range check, so zero and negative values are stored as given.
        this.httpConnectionDataTimeout = httpTimeout;
    }

    /**
     * Gets whether https trusts all SSL certificates
     *
     * @return true if all SSL certificates are trusted
     */
    public final boolean isTrustAllCertificates()
    {
        return trustAllCertificates;
    }

    /**
     * Sets whether https trusts all SSL certificates
     *
     * @param httpsTrustAllSSLCertificates true to trust all SSL certificates
     */
    public final void setTrustAllCertificates( boolean httpsTrustAllSSLCertificates )
    {
        this.trustAllCertificates = httpsTrustAllSSLCertificates;
    }

    /**
     * Returns the timeout of HTTP connections in seconds
     *
     * @return timeout in seconds
     */
    public final int getHttpConnectionTimeout()
    {
        return httpConnectionTimeout;
    }

    /**
     * Set timeout of HTTP connection in seconds
     *
     * @param httpTimeout timeout in seconds
     */
    public final void setHttpConnectionTimeout( int httpTimeout )
    {
        // There is no range check, so zero and negative values are stored as given.
        this.httpConnectionTimeout = httpTimeout;
    }

    /**
     * Returns the User-Agent string
     *
     * @return the user agent string
     */
    public final String getUserAgent()
    {
        return this.userAgent;
    }

    /**
     * Sets the user agent string
     *
     * @param userAgent a user agent string
     */
    public final void setUserAgent( String userAgent )
    {
        this.userAgent = userAgent;
    }

    /**
     * Returns the instance of HTTPConnectionHelper if set previously
     *
     * @return {@link HTTPConnectionHelper}
     */
    public final HTTPConnectionHelper getHttpConnectionHelper()
    {
        return httpConnectionHelper;
    }

    /**
     * Set custom HTTPConnectionHelper.
     *
     * @param httpConnectionHelper instance of {@link HTTPConnectionHelper}
     */
    public final void setHttpConnectionHelper( HTTPConnectionHelper httpConnectionHelper )
    {
        this.httpConnectionHelper = httpConnectionHelper;
    }

    /**
     * Returns the currently configured license acquisition handler.
     *
     * @return a license-acquisition handler or null
     */
    public final DRMLicenseAcquisitionHandler getLicenseAcquisitionHandler()
    {
        return licenseAcquisitionHandler;
    }

    /**
     * Sets the global {@link DRMLicenseAcquisitionHandler} to use when acquiring licenses.
     *
     * @param licenseAcquisitionHandler a {@link DRMLicenseAcquisitionHandler} object or null to remove any configured value
     */
    public final void setLicenseAcquisitionHandler( DRMLicenseAcquisitionHandler licenseAcquisitionHandler )
    {
        this.licenseAcquisitionHandler = licenseAcquisitionHandler;
    }

    /**
     * Return the location on-disk where content is cached.
     *
     * @return the value or null if it was never set
     */
    public final String getContentCachePath()
    {
        return contentCachePath;
    }

    /**
     * Set the location on-disk where content will be cached.
     *
     * @param contentCachePath a filesystem location
     */
    public final void setContentCachePath( String contentCachePath )
    {
        this.contentCachePath = contentCachePath;
    }

    /**
     * Retrieves the number of seconds to ignore a specific error
     *
     * @return the number of seconds
     */
    public final int getNumSecondsToIgnoreSameError()
    {
        return numSecondsToIgnoreSameError;
    }

    /**
     * Set the number of seconds during which the same error is ignored
     *
     * @param numSecondsToIgnoreSameError the amount of seconds to ignore the same error
     */
    public final void setNumSecondsToIgnoreSameError( int numSecondsToIgnoreSameError )
    {
        this.numSecondsToIgnoreSameError = numSecondsToIgnoreSameError;
    }

    /**
     * Specify if headless HLS is used
     *
     * @return true if headless HLS is used
     */
    public final boolean isUseHeadlessHLS()
    {
        return useHeadlessHLS;
    }

    /**
     * Set this to enable headless HLS.
     *
     * @param useHeadlessHLS true to enable headless HLS, otherwise false.
     */
    public final void setUseHeadlessHLS( boolean useHeadlessHLS )
    {
        this.useHeadlessHLS = useHeadlessHLS;
    }

    /**
     * Gets the name used for join domain.
     *
     * @return the friendly name
     */
    public final String getJoinDomainFriendlyName()
    {
        return joinDomainFriendlyName;
    }

    /**
     * Sets the name used for join domain.
     */
    public final void setJoinDomainFriendlyName( String joinDomainFriendlyName )
    {
        this.joinDomainFriendlyName = joinDomainFriendlyName;
    }

    /**
     * Get the device's properties that have been set with {@link DRMAgentConfiguration#setDeviceProperties(java.util.Map)}.
     *
     * @return Map of device's properties
     */
    public final Map<String, Object> getDeviceProperties()
    {
        // Create default (empty) map if mDeviceProperties is null.
        if ( deviceProperties == null )
        {
            // The field starts as an empty map, so reading it does not change whether two
            // configurations are equal.
            deviceProperties = new HashMap<String, Object>();
        }

        // Returns the live map, so changes made by the caller alter this configuration and its
        // hash code.
        return deviceProperties;
    }

    /**
     * Sets the offline mode
     *
     * @param offlineMode true to enable offline mode
     */
    public final void setOfflineMode( boolean offlineMode )
    {
        this.offlineMode = offlineMode;
    }

    /**
     * Returns the offline mode
     *
     * @return true if offline mode is enabled
     */
    public final boolean isOfflineMode()
    {
        return offlineMode;
    }

    /**
     * Set device's properties.
     *
     * @param deviceProperties Map of device's properties (like hardware, firmware etc)
     */
    public final void setDeviceProperties( Map<String, Object> deviceProperties )
    {
        // Copies the argument, so later changes to the caller's map are not seen here. A null
        // argument makes the HashMap constructor throw NullPointerException.
        this.deviceProperties = new HashMap<String, Object>( deviceProperties );
    }

    /**
     * Compares every field, including the connection helper and the handler through their own
     * equals.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof DRMAgentConfiguration ) )
        {
            return false;
        }

        DRMAgentConfiguration that = (DRMAgentConfiguration) o;

        if ( httpConnectionDataTimeout != that.httpConnectionDataTimeout )
        {
            return false;
        }
        if ( httpConnectionTimeout != that.httpConnectionTimeout )
        {
            return false;
        }
        if ( trustAllCertificates != that.trustAllCertificates )
        {
            return false;
        }
        if ( ignoreMimetypeValidationErrors != that.ignoreMimetypeValidationErrors )
        {
            return false;
        }
        if ( numSecondsToIgnoreSameError != that.numSecondsToIgnoreSameError )
        {
            return false;
        }
        if ( offlineMode != that.offlineMode )
        {
            return false;
        }
        if ( qosEnabled != that.qosEnabled )
        {
            return false;
        }
        if ( useHeadlessHLS != that.useHeadlessHLS )
        {
            return false;
        }
        if ( contentCachePath != null ? !contentCachePath.equals( that.contentCachePath ) : that.contentCachePath != null )
        {
            return false;
        }
        if ( deviceProperties != null ? !deviceProperties.equals( that.deviceProperties ) : that.deviceProperties != null )
        {
            return false;
        }
        if ( licenseAcquisitionHandler != null ? !licenseAcquisitionHandler.equals( that.licenseAcquisitionHandler ) : that.licenseAcquisitionHandler != null )
        {
            return false;
        }
        if ( httpConnectionHelper != null ? !httpConnectionHelper.equals( that.httpConnectionHelper ) : that.httpConnectionHelper != null )
        {
            return false;
        }
        if ( joinDomainFriendlyName != null ? !joinDomainFriendlyName.equals( that.joinDomainFriendlyName ) : that.joinDomainFriendlyName != null )
        {
            return false;
        }
        return !( userAgent != null ? !userAgent.equals( that.userAgent ) : that.userAgent != null );

    }

    /**
     * Built from the same fields as equals. Every field but one has a setter, so a configuration
     * used as a hash key must not be changed afterwards.
     */
    @Override
    public int hashCode()
    {
        int result = httpConnectionHelper != null ? httpConnectionHelper.hashCode() : 0;
        result = 31 * result + ( userAgent != null ? userAgent.hashCode() : 0 );
        result = 31 * result + httpConnectionTimeout;
        result = 31 * result + httpConnectionDataTimeout;
        result = 31 * result + ( trustAllCertificates ? 1 : 0 );
        result = 31 * result + numSecondsToIgnoreSameError;
        result = 31 * result + ( ignoreMimetypeValidationErrors ? 1 : 0 );
        result = 31 * result + ( contentCachePath != null ? contentCachePath.hashCode() : 0 );
        result = 31 * result + ( useHeadlessHLS ? 1 : 0 );
        result = 31 * result + ( joinDomainFriendlyName != null ? joinDomainFriendlyName.hashCode() : 0 );
        result = 31 * result + ( deviceProperties != null ? deviceProperties.hashCode() : 0 );
        result = 31 * result + ( licenseAcquisitionHandler != null ? licenseAcquisitionHandler.hashCode() : 0 );
        result = 31 * result + ( qosEnabled ? 1 : 0 );
        result = 31 * result + ( offlineMode ? 1 : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        return "DRMAgentConfiguration{" +
                ", _httpConnectionHelper=" + httpConnectionHelper +
                ", _userAgent='" + userAgent + '\'' +
                ", _httpConnectionTimeout=" + httpConnectionTimeout +
                ", _httpConnectionDataTimeout=" + httpConnectionDataTimeout +
                ", _httpsTrustAllSSLCertificates=" + trustAllCertificates +
                ", _numSecondsToIgnoreSameError=" + numSecondsToIgnoreSameError +
                ", _ignoreMimetypeValidationErrors=" + ignoreMimetypeValidationErrors +
                ", _contentCachePath='" + contentCachePath + '\'' +
                ", _useHeadlessHLS=" + useHeadlessHLS +
                ", _joinDomainFriendlyName='" + joinDomainFriendlyName + '\'' +
                ", _deviceProperties=" + deviceProperties +
                ", _drmLicenseAcquisitionHandler=" + licenseAcquisitionHandler +
                ", _qosEnabled=" + qosEnabled +
                ", _offlineMode=" + offlineMode +
                '}';
    }
}
