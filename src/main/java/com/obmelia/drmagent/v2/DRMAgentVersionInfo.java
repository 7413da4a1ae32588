package com.obmelia.drmagent.v2;

/**
 * Contains version information on a DRM Agent instance
 */
public class DRMAgentVersionInfo
{
    /**
     * Set once in the constructor; there are no setters.
     */
    private String apiVersion;

    private String apiBuildDate;

    /**
     * Creates a DRMAgentVersionInfo instance with the given API version and build date
     */
    public DRMAgentVersionInfo( String apiVersion, String apiBuildDate )
    {
        this.apiVersion = apiVersion;
        // When built by the factory, apiBuildDate also carries the build number in parentheses.
        this.apiBuildDate = apiBuildDate;
    }

    /**
     * Returns the API version information associated with the {@link DRMAgent}
     */
    public final String getApiVersion()
    {
        return this.apiVersion;
    }

    /**
     * Returns the API build date information associated with the {@link DRMAgent}
     */
    public final String getApiBuildDate()
    {
        return this.apiBuildDate;
    }

    @Override
    public String toString()
    {
        return "DRMAgentVersionInfo{" +
                "mAPIBuildDate='" + apiBuildDate + '\'' +
                ", mAPIVersion='" + apiVersion + '\'' +
                '}';
    }

    /**
     * Both strings are compared null-safely, so two infos with both values null are equal.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof DRMAgentVersionInfo ) )
        {
            return false;
        }

        DRMAgentVersionInfo that = (DRMAgentVersionInfo) o;

        if ( apiBuildDate != null ? !apiBuildDate.equals( that.apiBuildDate ) : that.apiBuildDate != null )
        {
            return false;
        }
        return !( apiVersion != null ? !apiVersion.equals( that.apiVersion ) : that.apiVersion != null );

    }

    /**
     * The result is 31 * hash(version) + hash(buildDate), with null counting as 0.
     */
    @Override
    public int hashCode()
    {
        int result = apiVersion != null ? apiVersion.hashCode() : 0;
        result = 31 * result + ( apiBuildDate != null ? apiBuildDate.hashCode() : 0 );
        return result;
    }
}
