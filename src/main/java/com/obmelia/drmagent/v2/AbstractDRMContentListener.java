package com.obmelia.drmagent.v2;

/**
 * Convenience class to not implement all methods when a callback is only used for a specific task.
 */
public abstract class AbstractDRMContentListener implements DRMContentListener
{
    /**
     * Errors are ignored unless a subclass overrides this.
     */
    @Override
    public void onError( DRMError drmError )
    {
        // NOP
    }
}
