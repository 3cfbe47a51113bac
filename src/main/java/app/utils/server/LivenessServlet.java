/*
 * Serves liveness requests by running the linked Camel context's liveness checks and turning their
 * results into a JSON health report.
 */
package app.utils.server;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheckHelper;

/**
 * Liveness endpoint backed by the Camel liveness checks of the linked {@link CamelContext}.
 * Reports UP when no Camel context is linked.
 */
public class LivenessServlet extends AppServlet {

    public LivenessServlet() {
        super();
    }

    public LivenessServlet(CamelContext camelContext) {
        super(camelContext);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Without a Camel context there are no checks, so the plain UP response is written.
        if (null != super.getCamelContext()) {
            setHealthCheckResult(resp, HealthCheckHelper.invokeLiveness(super.getCamelContext()));
        } else {
            setHealthCheckResult(resp);
        }

    }

}
