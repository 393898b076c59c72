// Stand-in for the node installer's knowledge of configuration types.
package com.tibco.ep.dtm.nodeinstall;

public final class FragmentInfo {

    private static final String ENGINE_CONFIG_TYPE = "com.tibco.ep.dtm.configuration.javaengine";

    private FragmentInfo() {
    }

    /**
     * True for the configuration type that says how an engine's JVM is started and tuned.
     */
    public static boolean isConfigTypeForEngineConfig(final String type) {
        return ENGINE_CONFIG_TYPE.equals(type);
    }
}
