package com.obmelia.drmagent.v2;

import android.content.Context;
import android.util.Pair;

import com.obmelia.drmagent.v2.internal.BuildInfo;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.work.NativeResources;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The main entry point to the DRM Agent API.
 *
 * <p>
 * Use {@link DRMAgentFactory#createInstance(DRMAgentFactory.DRMAgentInstanceCreationRequest)} to obtain an instance of a DRMAgent.
 * From there, use {@link #getDRMContent(java.net.URI, DRMContentFormat)} to get access to {@link DRMContent}s.
 */
public interface DRMAgent
{
    /**
     * Creates and holds the single DRM Agent instance of the process.
     */
    static final class DRMAgentFactory
    {
        /**
         * Read and written only while holding lock.
         */
        private static DRMAgentImpl instance;

        /**
         * One lock is shared by all factory methods, so creation, lookup and destruction never
         * overlap.
         */
        private static  Lock lock = new ReentrantLock();

        /**
         * Private so that only the static methods are used.
         */
        private DRMAgentFactory()
        {
        }

        /**
         * Used internally to test if the instance is known to the API
         * @return true if an instance has been created for the current runtime/VM
         */
        public static boolean isInstanceCreated()
        {
            // Read under the lock so that a value set by another thread is seen.
            lock.lock();

            try
            {
                return DRMAgentFactory.instance != null;
            }
            finally
            {
                lock.unlock();
            }
        }

        /**
         *Creates a new instance of the {@link DRMAgent}.
         *<p>
         * The application loads the {@link PKIType} entries which are passed to the DRM Agent.
         * An entry consists of a {@link PKIType} and an {@link InputStream} which contains the data.
         * <p>
         * Agent instantiation is thread safe. The first created agent instance is returned to all callers.
         * @param request contains the required parameters for the DRMAgentInstanceCreationRequest {@link DRMAgentInstanceCreationRequest})
         * @return a {@link DRMAgent} instance
         */
        public static DRMAgent createInstance( DRMAgentInstanceCreationRequest request )
        {
            // Both checks run before the lock is taken, so a bad request fails even when an
            // instance already exists.
            DRMAgentRuntime.checkNotNull( "DRMAgentInstanceCreationRequest", request );

            DRMAgentRuntime.checkNotNull( "context", request.context );

            lock.lock();

            try
            {
                // Only the first successful call builds the agent. Later requests, with their PKI
                // entries and log level, are ignored and the existing instance is returned.
                if ( DRMAgentFactory.instance == null )
                {
                    // Validate contract of request
                    DRMAgentRuntime.checkNotNull( request.getLogLevel() );

                    // Check if there are PKIEntries, else lets hope the store is already provisioned
                    if ( request.pkiEntries == null || request.pkiEntries.isEmpty() )
                    {
                        // Both a null and an empty list skip installation.
                        DRMAgentRuntime.info( "DRMAgent", "No PKI information supplied, lets hope the DRM store is already provisioned" );
                    }
                    else
                    {
                        // Load the PKI information
                        DRMAgentRuntime.info( "DRMAgent", "PKI information available, proceeding to load %d entries", request.pkiEntries.size() );

                        // Entries are installed in list order before the agent is built. If one
                        // throws, the lock is released and instance stays null, so the next call
                        // starts over from the first entry.
                        for ( Pair<PKIType, InputStream> pkiEntry : request.pkiEntries )
                        {
                            DRMAgentNativeBridge.installPKI( request.context, pkiEntry.first, pkiEntry.second );
                        }
                    }

                    // Assigned only after every PKI entry is installed, so a failed install never
                    // leaves a partly set up instance visible.
                    DRMAgentFactory.instance = new DRMAgentImpl( request );
                }

                return instance;
            }
            finally
            {
                lock.unlock();
            }
        }

        /**
         *
         * Obtain the previously created DRM Agent instance.
         * <p>
         * To be sure that an agent instance was already created it is best to call {@link #isInstanceCreated()}.
         *
         * @return a {@link DRMAgent} instance
         * @throws DRMAgentException if no instance has been created yet
         */
        public static DRMAgent getInstance()
        {
            lock.lock();

            try
            {
                if ( DRMAgentFactory.instance == null )
                {
                    // Thrown with INVALID_STATE until createInstance has succeeded, and again
                    // after destroyInstance.
                    throw new DRMAgentException( "No DRM agent instance available - have you called DRMAgentFactory.getInstance(context,...) in this process yet?", DRMError.INVALID_STATE );
                }

                return DRMAgentFactory.instance;
            }
            finally
            {
                lock.unlock();
            }
        }

        /**
         * Releases the DRM Agent instance and the native resources.
         */
        public static void destroyInstance()
        {
            lock.lock();

            try
            {
                if ( DRMAgentFactory.instance != null )
                {
                    // release runs before the field is cleared, under the lock, so no caller can
                    // obtain an instance while it is being released.
                    instance.release();
                    DRMAgentFactory.instance = null;
                }

                // Runs even when no instance exists.
                NativeResources.release();
            }
            finally
            {
                lock.unlock();
            }
        }

        /**
         * Get the version information on the DRM Agent API.
         *
         * @return {@link DRMAgentVersionInfo}
         */
        public static DRMAgentVersionInfo getVersionInfo()
                throws DRMAgentException
        {
            // The build date string takes the form "<date> (<number>)": for example, buildDate "D"
            // and buildNumber "7" give "D (7)". No lock is taken, since no factory state is
            // touched.
            return new DRMAgentVersionInfo( BuildInfo.version, BuildInfo.buildDate + " (" + BuildInfo.buildNumber + ")" );
        }

        /**
         * The DRMAgentInstance creation request contains the required parameters to create a DRM Agent instance.
         */
        public static class DRMAgentInstanceCreationRequest
        {
            private Context context;

            private byte[] data;

            private boolean debugEnabled = false;

            private DRMAgentConfiguration configuration;

            /**
             * Stays NONE unless setLogLevel is called.
             */
            private DRMLogLevel logLevel = DRMLogLevel.NONE;

            private List<Pair<PKIType, InputStream>> pkiEntries;

            /**
             * Creates a DRMAgent instance request with the given parameters
             *
             * @param context     valid android context
             * @param data        the data byte array passed to the agent
             * @param pkiEntries  the pki information required for the runtime
             */
            public DRMAgentInstanceCreationRequest(
                    Context context,
                    byte[] data,
                    List<Pair<PKIType, InputStream>> pkiEntries
                                                  )
            {
                DRMAgentRuntime.checkNotNull( "context", context );

                DRMAgentRuntime.checkNotNull( data );

                DRMAgentRuntime.checkNotNull( pkiEntries );

                this.context = context;
                // The array is stored without copying, and getData returns that same array.
                this.data = data;
                // The list is stored as given. createInstance reads it only on the call that
                // builds the agent.
                this.pkiEntries = pkiEntries;
            }

            /**
             * The logging level to use for the agent core to determine the amount of logging information
             *
             * @return the logging level
             */
            final public DRMLogLevel getLogLevel()
            {
                return logLevel;
            }

            /**
             * Sets the logging level to use for the agent core
             *
             * @param drmLogLevel the logging level
             */
            final public void setLogLevel( DRMLogLevel drmLogLevel )
            {
                DRMAgentRuntime.checkNotNull( "drmLogLevel", drmLogLevel );

                this.logLevel = drmLogLevel;
            }

            /**
             * Returns true if debug is enabled
             *
             * @return true if debug is enabled
             */
            final public boolean isDebugEnabled()
            {
                return debugEnabled;
            }

            final public byte[] getData()
            {
                return data;
            }

            final public Context getContext()
            {
                return context;
            }

            final public DRMAgentConfiguration getConfiguration()
            {
                return configuration;
            }
        }
    }

    /**
     * Get the current DRMAgentConfiguration of this instance
     *
     * @return configuration
     */
    DRMAgentConfiguration getDRMAgentConfiguration();

    /**
     * Sets the current {@link DRMAgentConfiguration} of this instance
     *
     * @param config the configuration to use
     */
    void setDRMAgentConfiguration( DRMAgentConfiguration config );

    /**
     * Get a {@link DRMContent} for the given URI containing content in the format specified.
     *
     * @param contentURI    the content to be associated with the {@link DRMContent}
     * @param contentFormat the format of the content
     * @return a {@link DRMContent} instance referring to the specified content
     */
    DRMContent getDRMContent( URI contentURI, DRMContentFormat contentFormat )
            throws DRMAgentException;

    /**
     *
     * Equivalent to {@link #getDRMContent(java.net.URI, DRMContentFormat)}, but allows the explicit
     * association of {@link DRMContent} with a particular DRM scheme.
     * @param contentURI    the content to be associated with the {@link DRMContent}
     * @param contentFormat the format of the content
     * @param drmScheme     the {@link DRMScheme} to be associated with the content
     * @return a {@link DRMContent} instance referring to the specified content
     */
    DRMContent getDRMContent( URI contentURI, DRMContentFormat contentFormat, DRMScheme drmScheme )
            throws DRMAgentException;

    /**
     * Equivalent to {@link #getDRMContent(java.net.URI, DRMContentFormat, DRMScheme)}, but explicitly
     * specifies the content as a byte array.
     *
     * @param content       the encrypted media content
     * @param contentFormat the format of the content
     * @param drmScheme     the {@link DRMScheme} to be associated with the content
     * @return a {@link DRMContent} instance referring to the specified content
     */
    DRMContent getDRMContent( byte[] content, DRMContentFormat contentFormat, DRMScheme drmScheme )
            throws DRMAgentException;

    /**
     * Specifies whether or not the {@link DRMAgent} is initialized and is ready to use.
     *
     * @return true if the agent was initialized correctly, false otherwise.
     */
    boolean isInitialized();

    /**
     * Joins the domain described by the given request.
     *
     * @param request containing the domain to join and any other configuration specific to this call
     * @return whether the domain was joined
     * @throws DRMAgentException thrown if joining the domain failed for any reason
     */
    boolean joinDomain( JoinDomainRequest request )
            throws DRMAgentException;

    /**
     * Installs the entitlement described by the given request.
     *
     * @param request {@link com.obmelia.drmagent.v2.InstallEntitlementRequest} containing the required parameters.
     * @return {@link InstallEntitlementResponse}
     * @throws DRMAgentException thrown if installation/acquisition failed for any reason
     */
    InstallEntitlementResponse installEntitlement( InstallEntitlementRequest request )
            throws DRMAgentException;

    /**
     * Acquire the license specified in <code>request</code>.
     *
     * @param request {@link com.obmelia.drmagent.v2.AcquireLicenseRequest} containing the required parameters.
     * @return whether the license was acquired
     * @throws DRMAgentException thrown if installation/acquisition failed for any reason
     */
    boolean acquireLicense( AcquireLicenseRequest request )
            throws DRMAgentException;

    /**
     * Updates the revocation data for the given DRM scheme.
     *
     * @param scheme the {@link DRMScheme} to update
     */
    void updateRevocationData( DRMScheme scheme );

    /**
     * Add a {@link DRMCallbackListener} that is notified when a DRM-specific callback is triggered
     *
     * @param DRMCallbackListener the listener to add
     */
    void addDRMCallbackListener( DRMCallbackListener DRMCallbackListener );

    /**
     * Remove a {@link DRMCallbackListener} that is currently associated with the {@link DRMAgent}
     *
     * @param DRMCallbackListener the listener to remove
     */
    void removeDRMCallbackListener( DRMCallbackListener DRMCallbackListener );

    /**
     * Setup the Digital Display Control subsystem in the Agent with the specified {@link HDMIControl}
     *
     * @param control {@link HDMIControl}
     * @throws DRMAgentException if installing the HDMIControl object fails for any reason
     */
    void setHDMIControl( HDMIControl control )
            throws DRMAgentException;

    /**
     * Add an Android HDMI broadcast receiver to receive HDMI notifications
     *
     * @param context the Android {@link Context} associated with the subsystem
     */
    void addHDMIBroadcastReceiver( Context context );

    /**
     * Remove the Android HDMI broadcast receiver
     *
     * @param context the Android {@link Context} associated with the subsystem
     */
    void removeHDMIBroadcastReceiver( Context context );

    /**
     * Performs a secure device check.
     * @param context   global information about an application environment.
     * @return          the result of the secure device check.
     */
    public SecureDeviceResult performSecureDeviceCheck(Context context);
}
