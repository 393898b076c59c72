// Stand-in for the node runtime's map of free keys in a HOCON configuration.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.LinkedHashMap;

/**
 * A configuration object with free keys, each holding a value of type T.
 */
public class Map<T> extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
