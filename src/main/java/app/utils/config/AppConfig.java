/*
 * Builds one process-wide configuration from JVM system properties, environment variables and
 * property files, and serves typed lookups over it. Static setters choose the file locations
 * before the first getInstance call. The private constructor then reads the additional, default
 * and job-info files into one PropertiesConfiguration, resolves ${...} placeholders against the
 * environment, fills in missing security credentials and copies a few keys into system properties.
 * Lookups check system properties first, then environment variables, then file values. getInstance
 * also points Log4j at the configured logging file and reconfigures it, and reload drops the
 * instance so the next build re-reads everything.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application configuration combining system properties, environment variables and configuration files.
 */
public class AppConfig {

    public static final String                   LIST_DELIMITER                     = ",";

    private static final Logger                  LOG                                = LoggerFactory.getLogger(AppConfig.class);

    /**
     * singleton instance
     */
    private static AppConfig                     instance;

    /**
     * default configuration file location usually in standard folder [rootfolder]/config
     */
    private static String                        defaultSourceFileLocation          = "config/application.properties";
    /**
     * Read after the default file, so it only supplies keys that no earlier file has already
     * given.
     */
    private static String                        jobInfoFileLocation                = "jobInfo_template.properties";

    /**
     *  any additional configuration files that need to be added
     */
    private static List<String>                  additionalFileLocations            = new ArrayList<>();
    
    /**
     * Properties override provided from outside as contextParams.
     * */
    private static Properties					 contextParamsOverride				= new Properties();

    /**
     * A location starting with this prefix skips the filesystem check and is looked up only
     * through the class loader.
     */
    private static String                        CLASSPATH_PREFIX                   = "classpath:";

    private static String                        SECURITY_USER_NAME_PROPERTY_NAME   = "security.user.name";
    private static String                        SECURITY_USER_NAME_DEFAULT_VALUE   = "user";
    private static String                        SECURITY_USER_PASSWORD_PROPERTY_NAME = "security.user.password";

    /**
     * composites configs.
     */
    private CompositeConfiguration               configs                            = new CompositeConfiguration();

    /**
     * composited Additional configs.
     */
    private CompositeConfiguration               additionalConfigs              	= new CompositeConfiguration();


    /**
     * The steps run in a fixed order: all files are loaded, then placeholders are resolved, then
     * credentials are checked, and only after that is the file configuration attached behind the
     * system and environment sources.
     */
    private AppConfig() throws ConfigurationException {

        //Use the Composite Configuration to read props from multiple objects. System Env vars override values from config files to provide the flexibility to switch between different environments
        SystemConfiguration sysConfigs = new SystemConfiguration();
        EnvironmentConfiguration envConfigs = new EnvironmentConfiguration();

        //Create a PropertiesConfiguration object to read config files
        PropertiesConfiguration propsConfigs = new PropertiesConfiguration();

        // System properties go in first and environment variables second, so a key set there beats
        // the same key in any file, because CompositeConfiguration answers from the first child
        // that holds the key.
        configs.addConfiguration(sysConfigs);
        configs.addConfiguration(envConfigs);

        // load overridable configurations in case there is redundancy
        if (null != additionalFileLocations){
        	
        	// Each additional file is read twice: once into this separate configuration, which
        	// getAdditionalCfg exposes on its own, and once into the main file configuration.
        	PropertiesConfiguration addtionalPropsConfigs = new PropertiesConfiguration();
        	 
        	// The list is ordered newest first. When PropertiesConfiguration reads a key that is
        	// already present it adds a second value, and getString returns the first one, so a
        	// file read earlier wins. That makes additional files override the default file, and
        	// newer additional files override older ones.
        	additionalFileLocations.forEach(addtionalSourceFileLocation -> {               	
        		 addConfigsFromFile(addtionalPropsConfigs, addtionalSourceFileLocation);
        		 addConfigsFromFile(propsConfigs, addtionalSourceFileLocation);
        	});
        	
        	additionalConfigs.addConfiguration(addtionalPropsConfigs);
        	
        }

        // load configurations from the default location
        if (defaultSourceFileLocation != null) {
            addConfigsFromFile(propsConfigs, defaultSourceFileLocation);
        }
        
        if (jobInfoFileLocation != null) {
        	addConfigsFromFile(propsConfigs, jobInfoFileLocation);
        }
		
		// Runs after every file is loaded, so placeholders from any file are resolved, and before
		// validation, so credentials and the task id can come from the environment.
		reloadValuesFromEnv(propsConfigs);

        validateSecurityConfig(propsConfigs);

        checkForTaskExecutionId(propsConfigs);
        
        checkArtifactInfo(propsConfigs);
        
        // add rest of the configurations to be used to the master configs
        configs.addConfiguration(propsConfigs);
    }

    /**
     * Checks whether parameter {@code taskExecutionId} is provided.
     * If it is provided, sets a system property for the configuration to be
     * available in other components.
     *
     * @param config
     */
    private static void checkForTaskExecutionId(PropertiesConfiguration config) {
        // Check if task execution identifier (UUID) is available
        String taskExecutionId = config.getString("taskExecutionId");

        // An empty or absent value leaves any existing system property untouched.
        if (taskExecutionId != null && !taskExecutionId.isEmpty()) {
            System.setProperty("tmc.task.execution.id", taskExecutionId);
        }
    }
    
    /**
     * Copies artifactId, cmdLineVersion, patch and date into system properties of the same names,
     * each only when it is non-empty.
     */
    private static void checkArtifactInfo(PropertiesConfiguration config) {
    	String artifactId = config.getString("artifactId");

        if (artifactId != null && !artifactId.isEmpty()) {
            System.setProperty("artifactId", artifactId);
        }
        
        String cmdLineVersion = config.getString("cmdLineVersion");

        if (cmdLineVersion != null && !cmdLineVersion.isEmpty()) {
            System.setProperty("cmdLineVersion", cmdLineVersion);
        }
        
        String patch = config.getString("patch");

        if (patch != null && !patch.isEmpty()) {
            System.setProperty("patch", patch);
        }
        
        String date = config.getString("date");

        if (date != null && !date.isEmpty()) {
            System.setProperty("date", date);
        }
        
    }

    /**
     * Replaces placeholders in the values of this {@code Configuration} with environment variable values.
     * Placeholders in configuration as following: 
     *  1. ${PROPERTY-NAME:#{DEFAULT_VALUE}}
     *  2. ${PROPERTY-NAME}
     */
	protected static void reloadValuesFromEnv(PropertiesConfiguration propsConfigs) {

		// Replacements are gathered here and applied after the loop, so the key iterator is never
		// used while the configuration is being changed.
		Map<String,String> updProps = new HashMap<String, String>(); 
		Iterator<String> keys = propsConfigs.getKeys();
		while(keys.hasNext()) {
			String key = keys.next();
			String value  =  propsConfigs.getString(key);
			if(null!=value && value.contains("${") && value.contains("}")) {
				// For "${DB_HOST:#{localhost}}:5432", group 1 is "DB_HOST" and group 3 is
				// "localhost", so if DB_HOST is not set in the environment the value becomes
				// "localhost:5432".
				Matcher m = Pattern.compile("\\$\\{([^:}]*)(\\:\\#\\{([^}]*)\\})?\\}").matcher(value);
				while(m.find()) {
				    // A default written as "null" (any case) becomes an empty string instead.
				    // With no default and the variable unset, the placeholder is left as it is.
				    String envValue = "null".equalsIgnoreCase(m.group(3))?"":m.group(3) != null?m.group(3):m.group(0);
				    // String.replace swaps every occurrence of the matched text, so a placeholder
				    // repeated in one value is resolved in a single pass.
				    value = value.replace(m.group(0), new EnvironmentConfiguration().getString(m.group(1),envValue));
				}
				updProps.put(key,value);
			}
		}
		// setProperty replaces all values held for the key, including extra values from other
		// files, with the single resolved string.
		for (Map.Entry<String, String> p : updProps.entrySet()) {
			propsConfigs.setProperty(p.getKey(), p.getValue());
		}
	}
    
	/**
	 * A missing or unreadable file is only logged, so construction continues with whatever the
	 * other sources provide.
	 */
	public static void addConfigsFromFile(PropertiesConfiguration propsConfigs, String sourceFileLocation) {
		try (InputStream resourceAsStream = getFileInputStream(sourceFileLocation)) {
		    if (resourceAsStream != null) {
		        // The reader uses the platform default charset.
		        try (InputStreamReader reader = new InputStreamReader(resourceAsStream)) {
		            propsConfigs.read(reader);
		        }
		    } else {
		        LOG.error("Failed to load configuration file " + sourceFileLocation);
		    }
		} catch (IOException | ConfigurationException e) {
		    LOG.error("Failed to load configs from file " + sourceFileLocation, e);
		}
	}
	
	/**
	 * Returns null instead of throwing when nothing is found or any error occurs, and
	 * addConfigsFromFile logs that case.
	 */
	public static InputStream getFileInputStream(String sourceFileLocation) {
		try {
			//try classloader to load classpath resources e.g. file:service.jar!/BOOT-INF/classes/components
			if(sourceFileLocation.startsWith(CLASSPATH_PREFIX)) {
				// Class loader resource names have no leading slash, so
				// "classpath:/config/a.properties" is looked up as "config/a.properties".
				sourceFileLocation = removeLeadingFileSeparator(sourceFileLocation.substring(CLASSPATH_PREFIX.length()));
			}else {
				//try to read as a file in case it is absolute path
				Path filePath = Path.of(sourceFileLocation);
				// Other locations are tried as filesystem paths first, relative to the working
				// directory or absolute, and fall back to the class loader only when no such file
				// exists.
				if(Files.exists(filePath)) {
					return Files.newInputStream(filePath);
				}
					//try classloader to load non-classpath resources in current directory e.g. /BOOT-INF/classes/components
					sourceFileLocation = removeLeadingFileSeparator(sourceFileLocation);
			}
			return AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation);
		} catch (Exception e){
			// This also covers strings that Path.of rejects as invalid paths.
			return null;
		}	
	}
	
	/**
	 * Remove leading separator if exists
	 */
	private static String removeLeadingFileSeparator(String path) {
		if(path.startsWith("/")) {
			return path.substring(1);
		}
		return path;
	}
	
	private static void validateSecurityConfig(PropertiesConfiguration config) {

        // Looked up as getCfg does, so a value given as a system property or environment variable
        // counts as available too.
        CompositeConfiguration sources = new CompositeConfiguration(List.of(new SystemConfiguration(), new EnvironmentConfiguration(), config));
        String springSecurityUserNameValue = sources.getString(SECURITY_USER_NAME_PROPERTY_NAME);
        String springSecurityUserPasswordValue = sources.getString(SECURITY_USER_PASSWORD_PROPERTY_NAME);

        // If either value is missing or empty, both are replaced, so a password given without a
        // user name gets the user name "user".
        if (
                (springSecurityUserNameValue == null || springSecurityUserNameValue.isEmpty())
                || (springSecurityUserPasswordValue == null || springSecurityUserPasswordValue.isEmpty())
            ) {
            LOG.warn("microservice security username and password are NOT available, generating");
            springSecurityUserNameValue = SECURITY_USER_NAME_DEFAULT_VALUE;
            // The random password changes on every build, including after reload.
            springSecurityUserPasswordValue = UUID.randomUUID().toString();
            config.setProperty(SECURITY_USER_NAME_PROPERTY_NAME, springSecurityUserNameValue);
            config.setProperty(SECURITY_USER_PASSWORD_PROPERTY_NAME, springSecurityUserPasswordValue);

            LOG.warn(
                    String.format(
                            "%n%nUsing generated security credentials %n" +
                                    "username: %s %n" +
                                    "password: %s%n%n" +
                                    "This generated password is for development use only. %n" +
                                    "Your security configuration must be updated before running your application in production.%n",
                            springSecurityUserNameValue,
                            springSecurityUserPasswordValue)
            );
        } else {
            LOG.info("microservice security username and password are available");
        }

    }

    /**
     * Clear default configuration file location. Use this call only when the default configuration file is no longer needed
     */
    public static void clearDefaultConfigFileLocation() {
        // Takes effect only when the instance is next built, through the first getInstance or a
        // reload.
        defaultSourceFileLocation = null;

    }

    /**
     * Set configuration file locations. This will override all additional locations set earlier
     * 
     * @param fileLocations
     */
    public static void setAdditionalConfigFileLocation(String... fileLocations) {
        //validate input
        if (fileLocations != null && fileLocations.length > 0) {
            //initialize a clean slate
            additionalFileLocations = new ArrayList<>();

            //add the locations
            prioritizeAndAddFileLocations(fileLocations);
        } else {
            // A null list makes the constructor skip additional files completely;
            // addAdditinalConfigFileLocation creates a fresh list again.
            additionalFileLocations = null; // clear any additional locations
        }

    }

    /**
     * Add additional configuration file location to the list that will be added to the set of configuration files
     * 
     * @param fileLocations
     *            the set of configuration files that will be added. The last file in the set will have higher priority that the others
     */
    public static void addAdditinalConfigFileLocation(String... fileLocations) {
        //validate input
        if (fileLocations != null && fileLocations.length > 0) {
            //in case additional locations were cleared before, initialize list
            if (null == additionalFileLocations) {
                additionalFileLocations = new ArrayList<>();
            }

            //add the locations
            prioritizeAndAddFileLocations(fileLocations);
        }

    }

    /**
     * Adds the set of additional configuration files to the list so that the latest file will have higher priority
     * 
     * @param fileLocations
     */
    private static void prioritizeAndAddFileLocations(String... fileLocations) {
        // Each location goes to the front, so ("a", "b") gives [b, a], and a later call with "c"
        // gives [c, b, a], which makes the newest location the one with the highest priority.
        for (String fileLocation : fileLocations) {
            //add new location at first position
            additionalFileLocations.add(0, fileLocation);
        }
    }
    
    /**
     * Used to override context params properties. An existing value for the key is replaced.
     * @param key 
     * @param value
     */
    public static void addContextParamProperty(Object key, Object value) {
    	// Properties is a Hashtable, so a null key or value throws NullPointerException.
    	contextParamsOverride.remove(key);
    	contextParamsOverride.put(key, value);
    }
    
    /**
     * Returns the shared static object itself, so changes made by a caller are seen by every later
     * caller.
     */
    public static Properties getContextParamsOverride() {
    	return contextParamsOverride;
    }
    
    
    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @return
     */
    public static AppConfig getInstance() {
        //singleton
        if (instance == null) {
            try {
                // The instance is assigned before getCfg is called, because getCfg goes through
                // getInstance and would otherwise build again without end.
                instance = new AppConfig();
                // If logging.config is not set in any source, Log4j is pointed at
                // config/log4j2.xml.
                System.setProperty("log4j.configurationFile",
                        AppConfig.getCfg().getString(
                                "logging.config", "config/log4j2.xml"));

                
                Configurator.reconfigure();
                // Re-initializes Log4j with this class's loader so that the file location set just
                // above is picked up.
                Configurator.initialize(AppConfig.class.getClassLoader(), (Configuration) null).reconfigure();            
                
                ServerConfig.reload();
            } catch (ConfigurationException e) {
            	// ConfigurationException is wrapped unchecked, so callers of getCfg and the typed
            	// getters don't have to declare it.
            	throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }

        }

        return instance;
    }

    /**
     * reload configuration
     */
    public static void reload() {
        // Clearing the field forces a full rebuild that re-reads the static locations, the files
        // and the current environment.
        instance = null;
        getInstance();
    }

    /**
     * Get the composite configuration.
     *
     * @return
     */
    public CompositeConfiguration getConfigs() {
        return configs;
    }
    
    
    public CompositeConfiguration getAdditionalConfigs() {
        // Holds only the values from the additional files, with no system, environment,
        // default-file or resolved placeholder values.
        return additionalConfigs;
    }

    public static CompositeConfiguration getCfg() {
        return AppConfig.getInstance().getConfigs();
    }
    
    
    public static CompositeConfiguration getAdditionalCfg() {
        return AppConfig.getInstance().getAdditionalConfigs();
    }

    public static int getInt(String name, int defaultValue) {
        try {
            // A value that can't be converted, such as "abc" for an int, throws a conversion
            // exception, which falls through to the default.
            return getCfg().getInt(name, defaultValue);
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        try {
            return getCfg().getBoolean(name, defaultValue);
        } catch (Exception e) {
        }

        return defaultValue;
    }

    /**
     * Returns null when the key is absent from every source.
     */
    public static String getString(String name) {
        return getCfg().getString(name);
    }

    public static String getString(String name, String defaultValue) {
        return getCfg().getString(name, defaultValue);
    }

    public static String getNonEmptyString(String name, String defaultValue) {
        String result = getCfg().getString(name, defaultValue);
        // A key that is present but set to "" also yields the default.
        return result == null || result.length() == 0 ? defaultValue : result;
    }

}
