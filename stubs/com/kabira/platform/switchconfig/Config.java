// Stand-in for the node runtime's base class of configuration objects.
package com.kabira.platform.switchconfig;

/**
 * A configuration object held by a {@link Version}.
 */
public class Config {
}
