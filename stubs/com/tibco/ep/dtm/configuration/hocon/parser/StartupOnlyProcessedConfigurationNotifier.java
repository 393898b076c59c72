// Stand-in for the node runtime's notifier of configuration changes: being in the extent is its registration.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audits the activation, replacement and deactivation of the versions of one configuration type.
 * An audit that throws stops the change.
 */
public class StartupOnlyProcessedConfigurationNotifier extends ManagedObject {

    private final String configurationTypeName;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public StartupOnlyProcessedConfigurationNotifier(final String configurationTypeName) {
        this.configurationTypeName = configurationTypeName;
    }

    public String getConfigurationTypeName() {
        return configurationTypeName;
    }

    protected Logger getLogger() {
        return logger;
    }

    public void auditActivate(final Version version) throws ConfigurationException {
    }

    public void auditReplace(final Version deactivating, final Version activating) throws ConfigurationException {
    }

    public void auditDeactivate(final Version version) throws ConfigurationException {
    }

    /**
     * Returns the first config in the version that is an instance of the class, or null.
     */
    protected <T extends Config> T getInstanceFromVersion(final Version version, final Class<T> clazz) {
        for (Config config : version.getConfigs()) {
            if (clazz.isInstance(config)) {
                return clazz.cast(config);
            }
        }
        return null;
    }
}
