/*
 * The project's start: an example host for the liveness servlet and the SOAP service. It loads
 * the configuration, starts a Camel context with its "context" health check, and runs one
 * embedded Jetty server on ServerConfig's port that serves LivenessServlet and, through CXF, the
 * SOAP service running the sample job from stubs/. It runs until stopped.
 */
package app.utils.example;

import java.util.Map;
import java.util.logging.Logger;

import jakarta.xml.ws.Endpoint;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheckRegistry;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;
import app.utils.server.LivenessServlet;
import app.utils.soap.StandaloneSoapServiceFactory;

/**
 * Hosts {@link LivenessServlet} at {@code /health/live} and the SOAP service at
 * {@code /services/greeting}, whose operation {@code greet} runs {@code sample.GreetingJob}.
 */
public final class ExampleServer {

    private static final Logger LOG = Logger.getLogger(ExampleServer.class.getName());

    private ExampleServer() {
    }

    /**
     * Starts the example and waits until the server stops.
     *
     * @param args not used
     * @throws Exception when a host fails to start
     */
    public static void main(String[] args) throws Exception {
        AppConfig.getInstance();

        CamelContext camelContext = new DefaultCamelContext();
        camelContext.start();
        HealthCheckRegistry registry = HealthCheckRegistry.get(camelContext);
        registry.register(registry.resolveById("context"));

        Bus bus = BusFactory.newInstance().createBus();
        CXFNonSpringServlet cxfServlet = new CXFNonSpringServlet();
        cxfServlet.setBus(bus);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new LivenessServlet(camelContext)), "/health/live");
        context.addServlet(new ServletHolder(cxfServlet), "/services/*");

        Server server = new Server(ServerConfig.getPort());
        server.setHandler(context);
        server.start();

        BusFactory.setDefaultBus(bus);
        Endpoint.publish("/greeting",
                StandaloneSoapServiceFactory.create(false, Map.of("greet", "sample.GreetingJob"), bus));

        String base = "http://localhost:" + ServerConfig.getPort();
        LOG.info("Liveness: GET " + base + "/health/live");
        LOG.info("SOAP service: POST " + base + "/services/greeting (operation greet)");
        server.join();
    }
}
