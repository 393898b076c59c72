// Stand-in for the node runtime's base class of configurations that engines read when they start.
package com.tibco.ep.dtm.configuration.hocon.parser;

/**
 * A configuration that an engine processes at its start.
 */
public class StartupOnlyProcessedConfiguration extends Configuration {

    /**
     * The stand-in runs one application engine, so every loaded configuration is associated with it.
     */
    public boolean isAssociatedWithCurrentEngine(final String groupId, final String groupKindId, final String versionId) {
        return true;
    }
}
