// Stand-in for the node runtime's schema registration, found with java.util.ServiceLoader.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * Gives the resource paths of the schemas of a configuration type.
 */
public interface SchemaInfoProvider {

    Set<String> getSchemaResourcePaths();
}
