package app.utils.soap;

import java.util.Map;

import org.apache.cxf.Bus;

/**
 * Factory that builds a ready-to-use {@link GenericServiceProviderImpl} backed by
 * a {@link StandaloneJobLauncher}.
 */
public final class StandaloneSoapServiceFactory {

    private StandaloneSoapServiceFactory() {
        // static utility
    }

    /**
     * Builds the SOAP service provider for a standalone microservice.
     *
     * @param cbpEnabled      must be <code>false</code>; throws if <code>true</code>.
     * @param operationToJob  mapping from WSDL operation name to Talend job FQN
     * @param bus             CXF bus (unused)
     * @return a fully configured GenericServiceProvider
     */
    public static GenericServiceProvider create(boolean cbpEnabled, Map<String, String> operationToJob, Bus bus) {
        // Fails before anything is built, so a rejected call leaves no launcher thread pool
        // behind.
        if (cbpEnabled) {
            throw new UnsupportedOperationException("CBP mode is not supported for standalone SOAP microservices");
        }
        StandaloneJobLauncher launcher = new StandaloneJobLauncher();
        GenericServiceProviderImpl provider = new GenericServiceProviderImpl(launcher, operationToJob);
        // Header extraction is turned on for every provider this method returns.
        provider.setExtractHeaders(true);
        return provider;
    }
}
