/*
 * Groups package-private work and listener pairs that run DRMAgent operations through the
 * NativeResources work mechanism. Each work class takes its inputs as fields, which the caller
 * must set before scheduling it. Its performWork makes one synchronous DRMAgent call and stores
 * the result with setCreatedObject, so the result can be read back from the ObjectCreatingWork.
 * Each listener reads the created object on completion and discards it, and each error callback
 * does nothing, so these listeners pass on neither results nor exceptions.
 */
package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.NativeResources;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Asynchronous DRMAgent operations
 */
public class DRMAgentAsyncHelper {
    static final class AgentCreationWork extends ObjectCreatingWork<DRMAgent> {
        /**
         * Must be set before the work runs; it is passed unchanged to the factory.
         */
        DRMAgent.DRMAgentFactory.DRMAgentInstanceCreationRequest request;

        @Override
        public final void performWork() {
            // The new agent is only stored here; a caller retrieves it through getCreatedObject.
            setCreatedObject(DRMAgent.DRMAgentFactory.createInstance(request));
        }
    }

    static final class AgentCreationListener implements
            NativeResources.WorkListener {

        /**
         * The cast assumes the finished work is an ObjectCreatingWork, which holds for every work
         * class here; the returned object is read and not kept. The other listeners follow the
         * same pattern.
         */
        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }

    static final class ContentRetrievalWork extends ObjectCreatingWork<DRMContent> {
        /**
         * performWork reads all four fields, so each must be set before scheduling; agent is
         * dereferenced directly.
         */
        com.obmelia.drmagent.v2.DRMContentFormat format;

        com.obmelia.drmagent.v2.DRMAgent agent;

        java.net.URI uri;

        com.obmelia.drmagent.v2.DRMScheme scheme;

        @Override
        public final void performWork() {
            // Calls the three-argument overload, so the content is looked up with an explicit DRM
            // scheme.
            setCreatedObject(agent.getDRMContent(uri, format, scheme));
        }

    }

    static final class ContentRetrievalListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }

    /**
     * Same flow as ContentRetrievalWork, but with no scheme field.
     */
    static final class ContentRetrievalWithoutSchemeWork extends ObjectCreatingWork<DRMContent> {
        com.obmelia.drmagent.v2.DRMAgent agent;

        java.net.URI uri;

        com.obmelia.drmagent.v2.DRMContentFormat format;

        @Override
        public final void performWork() {
            // Calls the two-argument overload, so no scheme is passed.
            setCreatedObject(agent.getDRMContent(uri, format));
        }

    }

    static final class ContentRetrievalWithoutSchemeListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }

    static final class ContentFromDataWork extends ObjectCreatingWork<DRMContent> {
        byte[] data;

        com.obmelia.drmagent.v2.DRMContentFormat format;

        com.obmelia.drmagent.v2.DRMAgent agent;

        com.obmelia.drmagent.v2.DRMScheme scheme;

        @Override
        public final void performWork() {
            // Builds the content from bytes held in memory instead of from a URI.
            setCreatedObject(agent.getDRMContent(data, format, scheme));
        }
    }

    static final class ContentFromDataListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }

    /**
     * Declared with Object as its type, but performWork never calls setCreatedObject, so no result
     * is stored.
     */
    static final class RevocationDataUpdateWork extends ObjectCreatingWork<Object> {
        com.obmelia.drmagent.v2.DRMScheme scheme;

        com.obmelia.drmagent.v2.DRMAgent agent;

        @Override
        public final void performWork() {
            // The update returns nothing, so the only outcome is whether the work completes or
            // reports an error.
            agent.updateRevocationData(scheme);
        }
    }

    static final class RevocationDataUpdateListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            // No handling required
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }
}
