/*
 * These tests drive AppConfig's static, process-wide configuration. Each test writes property
 * files into a JUnit temporary directory, points AppConfig at them and calls reload, then checks
 * the result through the typed getters, ServerConfig, system properties or the Log4j context. The
 * state is shared across tests, so reset puts it back to the default file after every test.
 * Methods without an Order annotation get JUnit's default order value, which is lower than
 * Integer.MAX_VALUE, so they all run before the test that carries it.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration jobs, through AppConfig's static setters and reload. The build sets the
 * environment variable APP_UTILS_TEST_HOST=test-host for this run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppConfigTest {

    private static final String ENV_KEY = "APP_UTILS_TEST_HOST";

    @TempDir
    Path dir;

    /**
     * Writes the content under the temporary directory and returns its path as a string. Writing
     * the same name again overwrites the file, which the reload test relies on.
     */
    private String file(String name, String content) throws IOException {
        Path path = dir.resolve(name);
        Files.writeString(path, content);
        return path.toString();
    }

    /**
     * Clears the two system properties that tests set, then removes every extra location and
     * reloads. Without this, a later test would see an earlier test's files and overrides.
     */
    @AfterEach
    void reset() {
        System.clearProperty(ENV_KEY);
        System.clearProperty("security.user.password");
        AppConfig.setAdditionalConfigFileLocation();
        AppConfig.reload();
    }

    @Test
    void layeredLookupAndTypedGetters() throws IOException {
        // The older file also sets the environment key to "file", so the assertion below shows
        // that the environment value outranks any file.
        String older = file("older.properties", "layer=older\nonly.older=o\n" + ENV_KEY + "=file\n");
        String newer = file("newer.properties", "layer=newer\nserver.port=9100\nartifactId=from-file\n"
                + "number=abc\nempty=\nflag=true\n");
        AppConfig.setAdditionalConfigFileLocation(older);
        // A location added later is a newer layer: its "layer" value wins, while keys found only
        // in the older file still show through.
        AppConfig.addAdditinalConfigFileLocation(newer);
        AppConfig.reload();

        // Order of precedence: a system property beats the environment, and the environment beats
        // the files, so this reads "test-host" and the next check reads "system".
        assertEquals("test-host", AppConfig.getString(ENV_KEY));
        System.setProperty(ENV_KEY, "system");
        assertEquals("system", AppConfig.getString(ENV_KEY));
        assertEquals("newer", AppConfig.getString("layer"));
        assertEquals("o", AppConfig.getString("only.older"));
        assertEquals(9100, AppConfig.getInt("server.port", 1));
        assertEquals("from-file", AppConfig.getString("artifactId"));

        // "abc" is not a number, so getInt falls back to 7 instead of failing. getNonEmptyString
        // treats the empty value as unset.
        assertEquals(7, AppConfig.getInt("number", 7));
        assertEquals("dflt", AppConfig.getNonEmptyString("empty", "dflt"));
        assertEquals("dflt", AppConfig.getString("absent", "dflt"));
        assertNull(AppConfig.getString("absent"));
        assertTrue(AppConfig.getBoolean("flag", false));
        assertTrue(AppConfig.getBoolean("absent", true));
    }

    @Test
    void placeholdersResolveFromEnvironment() throws IOException {
        // Trace of "two": the first placeholder resolves to "test-host" and the unset one takes
        // its default "x", giving "test-host/x". A placeholder with no default and no variable
        // stays literal, and #{null} becomes the empty string.
        AppConfig.setAdditionalConfigFileLocation(file("p.properties",
                "plain=${" + ENV_KEY + "}\n"
                + "set.with.default=${" + ENV_KEY + ":#{fallback}}\n"
                + "unset.with.default=${APP_UTILS_UNSET_VARIABLE:#{fallback}}:5432\n"
                + "null.default=${APP_UTILS_UNSET_VARIABLE:#{null}}\n"
                + "unset=${APP_UTILS_UNSET_VARIABLE}\n"
                + "two=${" + ENV_KEY + "}/${APP_UTILS_UNSET_VARIABLE:#{x}}\n"));
        AppConfig.reload();

        assertEquals("test-host", AppConfig.getString("plain"));
        assertEquals("test-host", AppConfig.getString("set.with.default"));
        assertEquals("fallback:5432", AppConfig.getString("unset.with.default"));
        assertEquals("", AppConfig.getString("null.default"));
        assertEquals("${APP_UTILS_UNSET_VARIABLE}", AppConfig.getString("unset"));
        assertEquals("test-host/x", AppConfig.getString("two"));
    }

    @Test
    void missingCredentialsAreGeneratedGivenOnesKept() throws IOException {
        // With no extra file, reload fills in the name "user" and generates a non-empty password.
        AppConfig.reload();
        assertEquals("user", AppConfig.getString("security.user.name"));
        assertFalse(AppConfig.getString("security.user.password").isEmpty());

        AppConfig.setAdditionalConfigFileLocation(file("s.properties",
                "security.user.name=admin\nsecurity.user.password=secret\n"));
        AppConfig.reload();
        assertEquals("admin", AppConfig.getString("security.user.name"));
        assertEquals("secret", AppConfig.getString("security.user.password"));

        System.setProperty("security.user.password", "from-system");
        AppConfig.setAdditionalConfigFileLocation(file("u.properties", "security.user.name=admin\n"));
        AppConfig.reload();
        assertEquals("admin", AppConfig.getString("security.user.name"));
    }

    @Test
    void taskAndArtifactInfoBecomeSystemProperties() throws IOException {
        // Clears "patch" first so that the null check below comes from this reload and not from an
        // earlier leftover.
        System.clearProperty("patch");
        AppConfig.setAdditionalConfigFileLocation(file("t.properties",
                "taskExecutionId=task-1\nartifactId=art\ncmdLineVersion=1.2\ndate=2026-01-01\n"));
        AppConfig.reload();

        // taskExecutionId is copied under a different system property name; the other three keys
        // keep their names.
        assertEquals("task-1", System.getProperty("tmc.task.execution.id"));
        assertEquals("art", System.getProperty("artifactId"));
        assertEquals("1.2", System.getProperty("cmdLineVersion"));
        assertEquals("2026-01-01", System.getProperty("date"));
        assertNull(System.getProperty("patch"));
    }

    @Test
    void reloadFollowsChangedFileAndLoggingConfig() throws IOException {
        String log4j = file("log4j2-test.xml",
                "<Configuration name=\"reloaded\"><Loggers><Root level=\"info\"/></Loggers></Configuration>");
        // logging.config points at a Log4j2 file, so after reload the active logger context has
        // that file's configuration name.
        String location = file("r.properties", "server.port=9001\nlogging.config=" + log4j + "\n");
        AppConfig.setAdditionalConfigFileLocation(location);
        AppConfig.reload();
        assertEquals(9001, ServerConfig.getPort());
        assertEquals("reloaded", LoggerContext.getContext(false).getConfiguration().getName());

        // Overwrites the same path, and a plain reload picks up 9002. This shows that each reload
        // re-reads the files and refreshes ServerConfig.
        file("r.properties", "server.port=9002\n");
        AppConfig.reload();
        assertEquals(9002, ServerConfig.getPort());
    }

    @Test
    void contextParamReplacesEarlierValue() {
        AppConfig.addContextParamProperty("k", "first");
        AppConfig.addContextParamProperty("k", "second");
        assertEquals("second", AppConfig.getContextParamsOverride().getProperty("k"));
        // Drops the key so that later tests, including the SOAP tests that pass these overrides to
        // jobs, don't inherit it.
        AppConfig.getContextParamsOverride().remove("k");
    }

    /** Runs last: the default file location can't be set back once cleared. */
    @Test
    @Order(Integer.MAX_VALUE)
    void additionalFilesAndLocations() throws IOException {
        // A missing file in the list doesn't stop the load. getAdditionalCfg holds only file
        // values, without the environment key or the generated credentials.
        AppConfig.setAdditionalConfigFileLocation("classpath:/config/application.properties",
                dir.resolve("missing.properties").toString(), file("a.properties", "extra=1\n"));
        AppConfig.reload();
        assertEquals("1", AppConfig.getAdditionalCfg().getString("extra"));
        assertEquals("8080", AppConfig.getAdditionalCfg().getString("server.port"));
        assertNull(AppConfig.getAdditionalCfg().getString(ENV_KEY));
        assertNull(AppConfig.getAdditionalCfg().getString("security.user.name"));

        AppConfig.setAdditionalConfigFileLocation();
        AppConfig.reload();
        assertNull(AppConfig.getString("extra"));
        assertEquals("8080", AppConfig.getString("server.port"));

        // With the default location cleared, server.port becomes null, which shows that the 8080
        // above came from the default file.
        AppConfig.clearDefaultConfigFileLocation();
        AppConfig.reload();
        assertNull(AppConfig.getString("server.port"));
    }
}
