/*
 * Reports one schema resource: JavaEngine.schema in this package's directory, whose path comes
 * from replacing the dots in the package name with slashes.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class JavaEngineSchemaInfoProvider implements SchemaInfoProvider {
    
    public Set<String> getSchemaResourcePaths() {
        Set<String> paths = new HashSet<String>();
        paths.add(JavaEngine.class.getPackage().getName().replace('.', '/') + "/JavaEngine.schema");
        return paths;
    }
}
