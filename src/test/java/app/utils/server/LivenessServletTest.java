/*
 * Starts one Jetty server on a free port with two LivenessServlet mappings: one without a Camel
 * context, and one bound to a started Camel context whose "context" health check is registered.
 * The tests then send real GETs to both. The server and context are static and shared. The Camel
 * test stops the context, so /camel stays down afterwards, and the plain test does not depend on
 * it.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheckRegistry;
import org.apache.camel.impl.DefaultCamelContext;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The liveness jobs: real HTTP GETs to LivenessServlet in an embedded server.
 */
class LivenessServletTest {

    private static Server server;
    private static CamelContext camelContext;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        camelContext = new DefaultCamelContext();
        camelContext.start();
        HealthCheckRegistry registry = HealthCheckRegistry.get(camelContext);
        registry.register(registry.resolveById("context"));

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new LivenessServlet()), "/plain");
        context.addServlet(new ServletHolder(new LivenessServlet(camelContext)), "/camel");
        server = new Server(0);
        server.setHandler(context);
        server.start();
        // Port 0 lets the system choose a port, so the real one is read back from the first
        // connector after start.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        camelContext.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void withoutCamelContextIsUp() throws Exception {
        HttpResponse<String> response = get("/plain");
        assertEquals(200, response.statusCode());
        // The body is trimmed so that a trailing newline does not matter.
        assertEquals("{\"status\":\"UP\"}", response.body().trim());
    }

    @Test
    void reportsContextCheckUpThenDown() throws Exception {
        HttpResponse<String> response = get("/camel");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"context\":{\"state\":\"UP\"}"), response.body());
        assertTrue(response.body().contains("\"status\":\"UP\""));

        // Once the context stops, its check reports DOWN, and the servlet answers 503 with overall
        // status DOWN.
        camelContext.stop();
        response = get("/camel");
        assertEquals(503, response.statusCode());
        assertTrue(response.body().contains("\"status\":\"DOWN\""), response.body());
    }
}
