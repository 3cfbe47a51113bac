package app.utils.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.utils.config.AppConfig;

/**
 * The SOAP jobs: the service published with CXF in an embedded server, called with real SOAP
 * envelopes over HTTP.
 */
class SoapServiceTest {

    /**
     * "broken" maps to a class name that can't be loaded, to produce the load-failure fault.
     */
    private static final Map<String, String> OPERATIONS = Map.of(
            "greet", "sample.GreetingJob",
            "broken", "sample.NoSuchJob");

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Server server;
    private static Bus bus;
    private static String base;

    @BeforeAll
    static void publish() throws Exception {
        bus = BusFactory.newInstance().createBus();
        CXFNonSpringServlet cxfServlet = new CXFNonSpringServlet();
        cxfServlet.setBus(bus);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(cxfServlet), "/services/*");
        server = new Server(0);
        server.setHandler(context);
        server.start();
        // Endpoint.publish uses CXF's default bus, so that bus is set to the servlet's bus first;
        // the relative address "/greeting" is then served under /services/greeting.
        BusFactory.setDefaultBus(bus);
        Endpoint.publish("/greeting", StandaloneSoapServiceFactory.create(false, OPERATIONS, bus));
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        bus.shutdown(true);
    }

    /**
     * The operation becomes the body's first element, whose local name the provider maps to a job.
     * A null header leaves out the Header element entirely.
     */
    private static String envelope(String operation, String name, String header) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:g=\"urn:greeting\">"
                + (header == null ? "" : "<soapenv:Header><g:caller>" + header + "</g:caller></soapenv:Header>")
                + "<soapenv:Body><g:" + operation + "><g:name>" + name + "</g:name></g:" + operation + ">"
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static CompletableFuture<HttpResponse<String>> post(String path, String envelope) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> call(String path, String envelope) {
        return post(path, envelope).join();
    }

    /**
     * CXF answers a fault with HTTP 500. Matching "Fault>" catches the closing tag whatever the
     * namespace prefix is.
     */
    private static void assertFault(HttpResponse<String> response, String message) {
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("Fault>") && response.body().contains(message), response.body());
    }

    @Test
    void requestsGetTheirOwnComputedGreeting() {
        assertTrue(call("greeting", envelope("greet", "Ann", null)).body().contains(">Hello, Ann!<"));
        // The caller header appears in the greeting, so the factory-built provider passes header
        // entries to the job.
        assertTrue(call("greeting", envelope("greet", "Bob", "tester")).body().contains(">Hello, Bob! [caller: tester]<"));

        // The provider passes each override to the job as "--context_param greeting=Hi" on every
        // request, so the job's greeting word changes.
        AppConfig.addContextParamProperty("greeting", "Hi");
        try {
            assertTrue(call("greeting", envelope("greet", "Ann", null)).body().contains(">Hi, Ann!<"));
        } finally {
            AppConfig.getContextParamsOverride().remove("greeting");
        }
    }

    @Test
    void concurrentRequestsEachGetTheirOwnAnswer() {
        List<CompletableFuture<HttpResponse<String>>> responses = new ArrayList<>();
        // All eight requests are sent before any is joined, so they overlap. Each answer must
        // still carry its own caller name.
        for (int i = 0; i < 8; i++) {
            responses.add(post("greeting", envelope("greet", "caller" + i, null)));
        }
        for (int i = 0; i < 8; i++) {
            assertTrue(responses.get(i).join().body().contains(">Hello, caller" + i + "!<"));
        }
    }

    @Test
    void failuresAreSoapFaults() {
        assertFault(call("greeting", envelope("unknown", "Ann", null)), "No job is mapped to operation 'unknown'");
        assertFault(call("greeting", envelope("broken", "Ann", null)), "Cannot load standalone job class 'sample.NoSuchJob'");
        // The job's own failure, here a blank name, comes back as a fault carrying its message.
        assertFault(call("greeting", envelope("greet", " ", null)), "The name to greet must not be empty");
        // A good call after three faults still returns 200, so a failure does not break the
        // endpoint.
        assertEquals(200, call("greeting", envelope("greet", "Ann", null)).statusCode());
    }

    @Test
    void cbpModeIsRefusedAndShutdownStopsOperations() {
        // The factory refuses mode true outright.
        assertThrows(UnsupportedOperationException.class, () -> StandaloneSoapServiceFactory.create(true, OPERATIONS, bus));

        StandaloneJobLauncher launcher = new StandaloneJobLauncher();
        Endpoint.publish("/direct", new GenericServiceProviderImpl(launcher, OPERATIONS));
        HttpResponse<String> answer = call("direct", envelope("greet", "Ann", "tester"));
        // header extraction is off for a provider built without the factory
        assertTrue(answer.body().contains(">Hello, Ann!<"), answer.body());
        assertFalse(answer.body().contains("tester"));

        // After shutdown, the next call on /direct comes back as a fault whose message contains
        // "stopped".
        launcher.shutdown();
        assertFault(call("direct", envelope("greet", "Ann", null)), "stopped");
    }
}
