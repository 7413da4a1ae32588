/*
 * Runs the DRM agent against two local HTTP endpoints: a manifest server created here, and a
 * license server object whose address goes into the manifest's LA_URL and the domain controller
 * setting. setUp builds and configures a fresh agent for each test, and tearDown destroys it and
 * stops both servers. The first test follows a refused license request and a domain join on the
 * calling thread, and the second follows a request passed to the configured handler on another
 * thread.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.JoinDomainRequest;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.utils.HTTPConnectionHelperImpl;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMJoinDomainHandler;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMLicenseAcquisitionHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.LicenseServer;

/**
 * The agent through the SDK's public API, behind the app's credential check: created with PKI
 * entries the test makes, configured, a protected Smooth Streaming content opened; its license
 * and the domain join are refused by the license server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentLicenseTest {
    /**
     * The Cookie header of each manifest request, in order; the first test expects exactly one,
     * the one added by the configured connection helper.
     */
    private final List<String> cookies = new ArrayList<>();
    private LicenseServer licenses;
    private HttpServer server;
    private DRMAgent agent;

    @Before
    public void setUp() throws Exception {
        licenses = new LicenseServer();
        // The single video chunk's d equals the presentation Duration, and the protection header
        // carries the key ID and a license URL on the license server.
        byte[] manifest = ("<?xml version=\"1.0\"?><SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"20000000\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"400000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\"/><c d=\"20000000\"/></StreamIndex>"
                + DrmTestSupport.protection("<KID>AAECAwQFBgcICQoLDA0ODw==</KID><LA_URL>" + licenses.address + "rightsmanager.asmx</LA_URL>")
                + "</SmoothStreamingMedia>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which open reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drm/Manifest", exchange -> {
            // Recorded so the test can check that the helper's headers reach content requests.
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, manifest.length);
            exchange.getResponseBody().write(manifest);
            exchange.close();
        });
        server.start();

        List<Pair<PKIType, InputStream>> pki = new ArrayList<>();
        // One entry for each PKIType value, with bytes made from the type's name, so the agent
        // receives every type.
        for (PKIType type : PKIType.values()) {
            pki.add(new Pair<PKIType, InputStream>(type, new ByteArrayInputStream(("test-made " + type).getBytes())));
        }
        // Created through the public factory; the first test shows destroyInstance clears
        // isInstanceCreated for it.
        agent = DRMAgent.DRMAgentFactory.createInstance(new DRMAgent.DRMAgentFactory.DRMAgentInstanceCreationRequest(
                RuntimeEnvironment.getApplication(), "test-made activation".getBytes(), pki));
        DRMAgentConfiguration config = agent.getDRMAgentConfiguration();
        config.setUserAgent("AgentLicenseTest");
        // Overriding addHeaders adds the cookie to the agent's HTTP requests, which the first test
        // sees on the manifest request.
        config.setHttpConnectionHelper(new HTTPConnectionHelperImpl() {
            @Override
            public void addHeaders(Map<String, List<String>> headers) {
                headers.put("Cookie", Collections.singletonList("session-7"));
            }
        });
        // Picks the media player and points domain joins at the license server's domain path.
        config.getDeviceProperties().put("general.selected-media-player", "EXOPLAYER");
        config.getDeviceProperties().put(DRMAgentImpl.DOMAIN_CONTROLLER_URL, licenses.address + "domain");
        agent.setDRMAgentConfiguration(config);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the first, which has already destroyed the instance
        // itself.
        DRMAgent.DRMAgentFactory.destroyInstance();
        server.stop(0);
        licenses.close();
    }

    private DRMContent open() {
        // The tests rely on this fetching the manifest: after one call, cookies holds one entry.
        return agent.getDRMContent(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/drm/Manifest"), DRMContentFormat.SMOOTH_STREAMING);
    }

    @Test
    public void licenseAndDomainJoinAreRefusedWithTheFaultsStatusAndCustomData() {
        DRMContent content = open();
        // Opening the content fetched the manifest once, carrying the helper's cookie.
        assertEquals(Collections.singletonList("session-7"), cookies);
        // No license has been installed yet.
        assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getRightsType());

        // One-element arrays let the anonymous handlers store values that the test reads
        // afterwards.
        final PlayReadySoapError[] licenseFault = new PlayReadySoapError[1];
        final byte[][] faultBody = new byte[1][];
        PlayReadyDRMLicenseAcquisitionHandler handler = new PlayReadyDRMLicenseAcquisitionHandler(agent) {
            @Override
            public void processResponse(URL url, MediaRetrievalException mre) {
                // The raw fault body is kept for the domain join below before the default handling
                // reports the parsed fault.
                faultBody[0] = mre.getResponseBytes();
                super.processResponse(url, mre);
            }

            @Override
            protected void processError(PlayReadySoapError soapError) {
                licenseFault[0] = soapError;
            }

            @Override
            public void licenseInstalled() {
                fail("no license can be installed");
            }
        };
        AcquireLicenseRequest request = new AcquireLicenseRequest(content, handler);
        request.setCustomData("user=7");
        // Runs the acquisition on this thread, so the handler's results are in place when
        // acquireLicense returns.
        request.disableAsync();
        assertFalse(agent.acquireLicense(request));
        // The parsed fault carries the server's status code and echoes the custom data set on the
        // request.
        assertEquals(LicenseServer.REFUSED, licenseFault[0].getStatusCode());
        assertEquals("user=7", licenseFault[0].getCustomData());
        // The first request the license server received was an AcquireLicense carrying the key ID
        // from the manifest's protection header.
        assertTrue(licenses.received.get(0).contains("AcquireLicense") && licenses.received.get(0).contains("AAECAwQFBgcICQoLDA0ODw=="));
        assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getRightsType());

        final MediaRetrievalException[] joinError = new MediaRetrievalException[1];
        // The join is built from the license fault's bytes and is sent to the domain controller
        // URL set in setUp.
        JoinDomainRequest join = new JoinDomainRequest(faultBody[0]);
        join.setPlayReadyJoinDomainHandler(new PlayReadyDRMJoinDomainHandler(agent) {
            @Override
            protected void error(String msg, Exception e) {
                // The failure arrives as a MediaRetrievalException, whose body is parsed again as
                // a SOAP fault below.
                joinError[0] = (MediaRetrievalException) e;
            }
        });
        assertFalse(agent.joinDomain(join));
        // The refusal comes back as HTTP 500 with a SOAP fault body holding the same status code
        // and custom data as the license fault.
        assertEquals(500, joinError[0].getStatusCode());
        PlayReadySoapError joinFault = new PlayReadySoapError(new String(joinError[0].getResponseBytes()));
        assertEquals(LicenseServer.REFUSED, joinFault.getStatusCode());
        assertEquals("user=7", joinFault.getCustomData());
        assertTrue(licenses.received.get(1).contains("JoinDomain"));

        // Releasing the content and destroying the agent leaves no instance and an uninitialized
        // agent object.
        content.release();
        DRMAgent.DRMAgentFactory.destroyInstance();
        assertFalse(DRMAgent.DRMAgentFactory.isInstanceCreated());
        assertFalse(agent.isInitialized());
    }

    @Test
    public void aRequestWithoutHandlerUsesTheConfiguredOneOnAThreadOfItsOwn() throws Exception {
        // Kept to prove that the handler runs on another thread.
        final Thread caller = Thread.currentThread();
        final CountDownLatch refused = new CountDownLatch(1);
        DRMAgentConfiguration config = agent.getDRMAgentConfiguration();
        // A request built without a handler falls back to this configured one.
        config.setLicenseAcquisitionHandler(new PlayReadyDRMLicenseAcquisitionHandler(agent) {
            @Override
            protected void processError(PlayReadySoapError soapError) {
                if (LicenseServer.REFUSED.equals(soapError.getStatusCode()) && Thread.currentThread() != caller) {
                    refused.countDown();
                }
            }
        });
        agent.setDRMAgentConfiguration(config);
        // acquireLicense returns true here even though the server refuses, because the refusal is
        // seen later on another thread, only through the latch.
        assertTrue(agent.acquireLicense(new AcquireLicenseRequest(open())));
        // Waits up to ten seconds for the handler to see the refused status off the calling
        // thread.
        assertTrue(refused.await(10, TimeUnit.SECONDS));
    }
}
