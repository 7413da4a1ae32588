package com.obmelia.drmagent.v2.internal.work;

/**
 * A {@link NativeResources.Work} that creates an object, read back with getCreatedObject once the
 * work is complete.
 */
public abstract class ObjectCreatingWork<T> extends NativeResources.Work {
    private volatile T createdObject;

    public final void setCreatedObject(T createdObject) {
        this.createdObject = createdObject;
    }

    public final T getCreatedObject() {
        return createdObject;
    }
}
