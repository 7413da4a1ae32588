package com.obmelia.drmagent.v2;

import java.net.URI;

/**
 * Convenience class to not implement all methods when a callback is only used for a specific task.
 */
public abstract class AbstractDRMCallbackListener implements DRMCallbackListener
{
    /**
     * Errors are ignored unless a subclass overrides this.
     */
    @Override
    public void onCallbackError( DRMError drmError, URI URI )
    {
        // NOP
    }

    /**
     * Null leaves the URL unchanged, as DRMCallbackListener defines.
     */
    @Override
    public String resolveUrl( String url, URI URI )
    {
        return null;
    }
}
