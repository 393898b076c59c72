// Stand-in for the node runtime's base class of HOCON configuration objects.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;

/**
 * A configuration object read from a HOCON configuration file.
 */
public class Configuration extends Config {
}
