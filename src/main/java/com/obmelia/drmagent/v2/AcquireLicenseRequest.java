package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.net.URI;

/**
 * Represents a request for a DRM license for a single {@link DRMContent}
 */
public class AcquireLicenseRequest
{
    /**
     * Taken from the content once at construction and never changed afterwards.
     */
    private final URI uri;

    private DRMContent content;

    private DRMScheme drmScheme;

    private String customData;

    private String laUrlOverride;

    private DRMLicenseAcquisitionHandler licenseAcquisitionHandler;

    /**
     * Starts enabled. Only disableAsync changes it.
     */
    private boolean useAsync = true; // default on

    /**
     * Create a request to acquire a license for the referenced {@link DRMContent}
     * @param content the content the license is required for
     */
    public AcquireLicenseRequest( DRMContent content )
    {
        this.content = content;

        // content must be non-null, since its URI is read here.
        this.uri = content.getOriginalContentURI();
    }

    /**
     * Create a request to acquire a license for the referenced {@link DRMContent} with a {@link DRMLicenseAcquisitionHandler} used for this request.
     * @param content the content the license is required for
     * @param licenseAcquisitionHandler the handler for this request
     */
    public AcquireLicenseRequest( DRMContent content, DRMLicenseAcquisitionHandler licenseAcquisitionHandler )
    {
        // Runs the single-argument constructor first, so uri and content are already set.
        this( content );

        this.licenseAcquisitionHandler = licenseAcquisitionHandler;
    }

    /**
     * Sets the custom data which is used during the license acquisition.
     *
     * @param customData Custom data string
     */
    public final void setCustomData( String customData )
    {
        DRMAgentRuntime.checkNotNull( "customData", customData );
        this.customData = customData;
    }

    /**
     * Sets a license acquisition URL that overrides the one of the content.
     *
     * @param laUrlOverride Full URL to use for acquiring the license.
     */
    public final void setLaUrlOverride( String laUrlOverride )
    {
        DRMAgentRuntime.checkNotNull( "laUrlOverride", laUrlOverride );
        this.laUrlOverride = laUrlOverride;
    }


    /**
     * Returns the custom data which is used during the license acquisition.
     *
     * @return the custom data string
     */
    public final String getCustomData( )
    {
        return customData;
    }

    /**
     * Returns the license acquisition URL if overriden using {@link #setLaUrlOverride(String)}.
     *
     * @return laUrlOverride Full URL to use for acquiring the license or null if not set.
     */
    public final String getLaUrlOverride( )
    {
        return laUrlOverride;
    }

    /**
     * Returns the content this request was associated with.
     *
     * @return the {@link DRMContent} this request is about.
     */
    public final DRMContent getContent()
    {
        return content;
    }

    /**
     * A content can be acquired with an explicit {@link DRMScheme}.
     *
     * @param drmScheme {@link DRMScheme} to be used for the DRM algorithm.
     */
    public final void setDRMScheme( DRMScheme drmScheme )
    {
        DRMAgentRuntime.checkNotNull( "drmScheme", drmScheme );

        this.drmScheme = drmScheme;
    }

    /**
     * Returns the {@link DRMScheme} to be used for the request as set by {@link #setDRMScheme(DRMScheme)}.
     * If no {@link DRMScheme} has been set, the {@link DRMContent}'s scheme will be used.
     *
     * @return the {@link DRMScheme} to use
     */
    public final DRMScheme getDRMScheme()
    {
        // The content's scheme is read on every call, so a request without its own scheme follows
        // the content's current scheme.
        return drmScheme == null ? this.content.getDRMScheme() : drmScheme;
    }

    /**
     * Returns the {@link DRMLicenseAcquisitionHandler} set when creating this request.
     *
     * @return a {@link DRMLicenseAcquisitionHandler} to use - null if none specified.
     */
    public final DRMLicenseAcquisitionHandler getLicenseAcquisitionHandler()
    {
        return licenseAcquisitionHandler;
    }

    @Override
    public String toString()
    {
        return "AcquireLicenseRequest{" +
                "mCustomData='" + customData + '\'' +
                "mlaUrlOverride='" + laUrlOverride + '\'' +
                ", mURI=" + this.uri +
                ", mDRMScheme=" + drmScheme +
                ", mDRMLicenseAcquisitionHandler=" + licenseAcquisitionHandler +
                ", mDRMContent=" + content +
                ", mUseAsync=" + useAsync +
                '}';
    }

    /**
     * Compares the stored drmScheme, not getDRMScheme(). A request with no scheme therefore
     * differs from one set explicitly to the content's scheme. drmScheme is compared by reference.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof AcquireLicenseRequest ) )
        {
            return false;
        }

        AcquireLicenseRequest that = (AcquireLicenseRequest) o;

        if ( useAsync != that.useAsync )
        {
            return false;
        }
        if ( customData != null ? !customData.equals( that.customData ) : that.customData != null )
        {
            return false;
        }
        if ( laUrlOverride != null ? !laUrlOverride.equals( that.laUrlOverride ) : that.laUrlOverride != null )
        {
            return false;
        }
        if ( content != null ? !content.equals( that.content ) : that.content != null )
        {
            return false;
        }
        if ( licenseAcquisitionHandler != null ? !licenseAcquisitionHandler.equals( that.licenseAcquisitionHandler ) : that.licenseAcquisitionHandler != null )
        {
            return false;
        }
        if ( drmScheme != that.drmScheme )
        {
            return false;
        }
        return uri != null ? uri.equals( that.uri ) : that.uri == null;

    }

    /**
     * Uses the same fields as equals, so equal requests hash alike. Calling any setter changes the
     * hash.
     */
    @Override
    public int hashCode()
    {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + ( customData != null ? customData.hashCode() : 0 );
        result = 31 * result + ( laUrlOverride != null ? laUrlOverride.hashCode() : 0 );
        result = 31 * result + ( drmScheme != null ? drmScheme.hashCode() : 0 );
        result = 31 * result + ( licenseAcquisitionHandler != null ? licenseAcquisitionHandler.hashCode() : 0 );
        result = 31 * result + ( content != null ? content.hashCode() : 0 );
        result = 31 * result + ( useAsync ? 1 : 0 );
        return result;
    }

    /**
     * Disables asynchronous acquisition for this request.
     */
    public final void disableAsync()
    {
        // One-way: no method sets useAsync back to true.
        this.useAsync = false;
    }

    /**
     * Returns whether the acquisition for this request is done asynchronously.
     */
    public final boolean isUseAsync() {
        return useAsync;
    }
}
