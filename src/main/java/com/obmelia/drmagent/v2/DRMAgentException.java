package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

/**
 * Upon any type of failure in the DRM Agent API, this exception is thrown.
 */
public class DRMAgentException
        extends RuntimeException
{
    /**
     * Stays null when a constructor without a DRMError is used.
     */
    private DRMError mDRMError;

    /**
     * Create a DRM Agent exception with the given message
     */
    public DRMAgentException( String message )
    {
        super( message );
    }

    /**
     * Create a DRM Agent exception with the given DRM error information specifying the type of error
     *
     * @param message the human readable message associated with the exception
     * @param error   the DRM error associated with the exception, should not be DRMError.GENERAL_DRM_ERROR
     */
    public DRMAgentException( String message, DRMError error )
    {
        super( message );

        // Only a warning is logged; GENERAL_DRM_ERROR is still stored.
        validateDRMError( error );

        setDRMError( error );
    }

    /**
     * Create a DRM Agent exception with the given message and an inner-exception
     */
    public DRMAgentException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Create a DRM Agent exception with the given message, error and inner-exception
     */
    public DRMAgentException( String message, DRMError error, Throwable cause )
    {
        super( message, cause );

        validateDRMError( error );

        setDRMError( error );
    }

    private void validateDRMError( DRMError error )
    {
        if ( error == DRMError.GENERAL_DRM_ERROR )
        {
            DRMAgentRuntime.warn( "DRMAgentException", "You should not be using DRMError.GENERAL_DRM_ERROR loosely - this will be a warning for now but may get tougher going forward - you have been warned" );
        }
    }

    /**
     * Create a DRM Agent exception with the given inner-exception
     */
    public DRMAgentException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Returns the DRM Error information associated with the exception
     */
    public DRMError getDRMError()
    {
        return mDRMError;
    }

    private void setDRMError( DRMError error )
    {
        this.mDRMError = error;
    }

    /**
     * Equality looks only at the DRMError, not at the message or the cause. Two exceptions without
     * an error are equal.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof DRMAgentException ) )
        {
            return false;
        }

        DRMAgentException that = (DRMAgentException) o;

        return mDRMError == that.mDRMError;

    }

    /**
     * Consistent with equals, it depends on the DRMError alone.
     */
    @Override
    public int hashCode()
    {
        return mDRMError != null ? mDRMError.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "DRMAgentException{" +
                "mDRMError=" + mDRMError +
                '}' + " " + super.toString();
    }
}
