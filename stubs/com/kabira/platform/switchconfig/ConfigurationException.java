// Stand-in for the node runtime's configuration exception.
package com.kabira.platform.switchconfig;

/**
 * A configuration that can't be loaded, activated, replaced or deactivated.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(final String message) {
        super(message);
    }

    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
