/*
 * Holds what the service's embedded server listens with. AppConfig calls reload after every build
 * of the configuration, so each load and each AppConfig.reload refreshes these values.
 */
package app.utils.config;

/**
 * Embedded server settings read from {@link AppConfig}.
 */
public final class ServerConfig {

    private static final String SERVER_PORT_PROPERTY_NAME = "server.port";
    private static final int    SERVER_PORT_DEFAULT_VALUE = 8080;

    /**
     * port the embedded server listens on
     */
    private static volatile int port = SERVER_PORT_DEFAULT_VALUE;

    private ServerConfig() {
    }

    /**
     * Re-reads the server settings from the current configuration.
     */
    public static void reload() {
        port = AppConfig.getInt(SERVER_PORT_PROPERTY_NAME, SERVER_PORT_DEFAULT_VALUE);
    }

    /**
     * @return the port the embedded server listens on, 8080 when {@code server.port} is unset.
     */
    public static int getPort() {
        return port;
    }
}
