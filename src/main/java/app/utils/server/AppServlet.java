/*
 * Provides shared output for health servlets. A subclass runs Camel health checks against the
 * linked context and passes the results here, which writes a JSON object keyed by check id
 * together with an overall status. When no context is linked, the static variant writes a plain
 * UP.
 */
package app.utils.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheck;

/**
 * Base servlet for health endpoints, optionally linked to a Camel context.
 */
public abstract class AppServlet extends HttpServlet {

    /**
     * Stays null when the no-argument constructor is used, and subclasses treat that as having no
     * checks to run.
     */
    private CamelContext camelContext;

    /**
     * Links a Camel context to this servlet, allowing to check the health of existing Camel components.
     * @param camelContext
     */
    protected AppServlet(CamelContext camelContext) {
        setCamelContext(camelContext);
    }

    protected AppServlet() {}

    /**
     * @return The Camel context this servlet is linked to.
     */
    public CamelContext getCamelContext() {
        return camelContext;
    }

    /**
     * Sets the Camel context this servlet is linked to.
     * @param camelContext
     */
    public void setCamelContext(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    /**
     * Sets the contents of the HttpServletResponse received as parameter as a JSON health report.
     * Automatically sets status to UP or DOWN, depending on the checks that have been run against the different components
     * notified within the collection of `Result` objects.
     * 
     * @param response
     * @param results A collections with the results of running checks against the different components this
     *                microservice depends on.
     * 
     * @throws IOException
     */
    protected void setHealthCheckResult(HttpServletResponse response, Collection<HealthCheck.Result> results) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode rootNode = JsonNodeFactory.instance.objectNode();
        for (HealthCheck.Result result : results) {
                // Each check becomes a property named after its id, holding "state" and, when
                // there is one, "message", for example {"route1":{"state":"UP"},"status":"UP"}.
                ObjectNode checkNode = rootNode.putObject(result.getCheck().getId());
                checkNode.put("state", result.getState().toString());
                if (result.getMessage().isPresent()) {
                    checkNode.put("message", result.getMessage().get());
                }
        }
        // Any state other than UP, including UNKNOWN, makes the whole report DOWN with status 503.
        // An empty collection reports UP with 200.
        if (results.stream().anyMatch(it -> it.getState() != HealthCheck.State.UP)) {
            rootNode.put("status", "DOWN");
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } else {
            rootNode.put("status", "UP");
            response.setStatus(HttpServletResponse.SC_OK);
        }

        response.setContentType("application/json");
        String json;
        try {
            json = objectMapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            // The status code already set is kept, and only the body is replaced by this fixed
            // error object.
            json = "{\"error\":\"Failed to serialize health check results\"}";
        }

        response.getWriter().println(json);
    }

    /**
     * Sets the response status to 200 OK. A helper method used when no checks are run, such as is the case
     * when no Camel context has been configured.
     * 
     * @param resp
     * 
     * @throws IOException
     */
    protected static void setHealthCheckResult(HttpServletResponse resp) throws IOException {
        // Always 200 with a fixed body, since there is nothing to check.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().println("{\"status\":\"UP\"}");
    }

}
