/*
 * Holds one Java engine configuration: its class path, per-OS native library paths, system
 * properties, JVM arguments and two JVM tuning blocks, with helpers that copy these into plain
 * Java collections. runtimeValidate checks that every listed path exists on disk. When the deploy
 * tool system property is true, it also rejects any JVM block whose KDS-only values differ from
 * the defaults, and it reports all problems in one ConfigurationException.
 * getOrderedAffinityWithCurrentEngine scans the active versions and returns this engine's
 * configurations oldest first, without the one being deactivated and with the activating one last,
 * so that callers can apply them in order and later ones win.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.nodeinstall.FragmentInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Configuration which controls how Java engines are started and tuned.
 */
public class JavaEngine extends StartupOnlyProcessedConfiguration {
    
    static final String OS_CODE_OSX = "macos_x86_64";
    static final String OS_CODE_LINUX = "linux_x86_64";
    static final String OS_CODE_WINDOWS = "windows_x86_64";

    /**
     * The major separator joins whole error messages in runtimeValidate, and the minor separator
     * joins missing-path entries inside one message.
     */
    private static final String ERROR_SEPARATOR_MAJOR = ".  ";
    private static final String ERROR_SEPARATOR_MINOR = ", ";

    //
    // Deprecated - use jvmTuning
    //
    @Deprecated
    JVM jvm;
    
    //
    // TUNABLE affinity
    //
    JVM jvmTuning;

    /**
     * Each element must name an existing file or directory, or runtimeValidate fails.
     */
    String[] externalClassPath;

    /**
     * Keyed by the OS codes from BasicUtils.getDTMOSCodes(); each value is read back by casting it
     * to String[], and keys for other codes are ignored.
     */
    public Map<String[]> externalNativeLibraryPath;
    /**
     * Values are cast to String when read, so every configured value must be a string.
     */
    protected Map<String> systemProperties;
    
    //
    // NOT TUNABLE affinity
    //
    String[] jvmArgs;
    
    /**
     * Builds a new HashMap on each call, so callers may change it without touching this
     * configuration; it is empty when no properties are configured.
     */
    public java.util.Map<String, String> getEngineSystemProperties() {
        java.util.Map<String, String> engineSystemProperties = new HashMap<String, String>();
        if (systemProperties != null) {
            for (java.util.Map.Entry<String,Object> ent : systemProperties.entrySet()) {
                engineSystemProperties.put(ent.getKey(), (String)ent.getValue());
            }
        }
        return engineSystemProperties;
    }
    
    /**
     * Copies the arguments in their configured order into a new list, which is empty when no
     * jvmArgs are set.
     */
    public List<String> getEngineJVMArgs() {
        List<String> jvmArgList = new ArrayList<String>();
        if (jvmArgs != null) {
            for (String jvmArg : jvmArgs) {
                jvmArgList.add(jvmArg);
            }
        }
        return jvmArgList;
    }
    
    /**
     * The name must not be null, but the value is not checked; the map is created on first use so
     * that configurations without a properties block can still receive one.
     */
    public void addEngineSystemProperty(String name, String value) {
        BasicUtils.assertNotNull("name", name);
        if (systemProperties == null) {
            systemProperties = new Map<String>();
        }
        systemProperties.put(name, value);
    }

    /**
     * Keeps collecting errors instead of stopping at the first, so one exception lists every bad
     * path and the deploy-tool conflict together.
     */
    protected void runtimeValidate() throws ConfigurationException {
        StringBuilder sb = new StringBuilder();

        if (externalClassPath != null) {
            try {
                validatePathArray(externalClassPath);
            } catch (ConfigurationException e) {
                sb.append(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_EXT_CLASS_PATH_ERROR, e.getMessage()));
                sb.append(ERROR_SEPARATOR_MAJOR);
            }
        }
        if (externalNativeLibraryPath != null) {
            // Only the codes returned by getDTMOSCodes are checked, and each failing OS gets its
            // own message that names the code.
            for (String osCode : BasicUtils.getDTMOSCodes()) {
                String[] libPaths = (String[]) externalNativeLibraryPath.get(osCode);
                if (libPaths != null) {
                    try {
                        validatePathArray(libPaths);
                    } catch (ConfigurationException e) {
                        sb.append(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_EXT_NATIVE_LIB_PATH_ERROR, osCode, e.getMessage()));
                        sb.append(ERROR_SEPARATOR_MAJOR);
                    }
                }
            }
        }
        
        // Boolean.valueOf is true only for "true" in any case, so an absent or other value skips
        // this check; because && binds tighter than ||, either JVM block with non-default KDS
        // settings triggers the error.
        if (Boolean.valueOf(System.getProperty("com.tibco.ep.dtm.deploy.tool.used", Boolean.FALSE.toString()))
                && (jvmTuning != null && !jvmTuning.hasOnlyDefaultKDSRelatedSettings() 
                        || jvm != null && ! jvm.hasOnlyDefaultKDSRelatedSettings())) {
            sb.append(JavaEngineMessageBundle.JAVA_ENGINE_CHANGE_FORBIDDEN_WITH_DEPLOY_TOOL);
            sb.append(ERROR_SEPARATOR_MAJOR);
        }
        
        // Each error adds a message plus a separator, so any error makes the buffer longer than
        // one separator; the trailing separator is cut, for example "A.  B.  " becomes "A.  B".
        if (sb.length() > ERROR_SEPARATOR_MAJOR.length()) {
            // trim off the last separator
            sb.setLength(sb.length() - ERROR_SEPARATOR_MAJOR.length());
            throw new ConfigurationException(sb.toString());
        }
    }

    /**
     * Throws only when at least one element is missing, and names each missing element; an empty
     * array passes, and relative paths are resolved against the process working directory.
     */
    private void validatePathArray(final String[] pathElts) throws ConfigurationException {
        StringBuilder missingPathElts = new StringBuilder();
        for (String pathElt : pathElts) {
            if (!Files.exists(Paths.get(pathElt))) {
                missingPathElts.append(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_FILE_NOT_FOUND, pathElt));
                missingPathElts.append(ERROR_SEPARATOR_MINOR);
            }
        }
        if (missingPathElts.length() > ERROR_SEPARATOR_MINOR.length()) {
            missingPathElts.setLength(missingPathElts.length() - ERROR_SEPARATOR_MINOR.length());
            throw new ConfigurationException(missingPathElts.toString());
        }
    }
    
    /**
     * Collects the engine configurations associated with the current engine.
     * 
     * @param deactivating (optional) version about to get deactivated
     * @param activating (optional) version about to get activated
     * @param orderedEngineConfigList cleared and filled with the active engine configurations for this engine
     * (oldest first), followed by the activating one if it applies to this engine
     * @return count of engine configurations for this engine that are being deactivated or activated
     */
    public static int getOrderedAffinityWithCurrentEngine(final Version deactivating, 
                                                          final Version activating,
                                                          final List<JavaEngine> orderedEngineConfigList) {
        // The output list is cleared only after the scan finishes.
        BasicUtils.assertNotNull("orderedEngineConfigList", orderedEngineConfigList);
        // order by state change time
        SortedMap<Date, JavaEngine> orderedEngineConfigMap = new TreeMap<Date, JavaEngine>();
        // Counts the configurations in this call that touch the current engine: the matching
        // deactivating one plus an activating one for this engine. A replace where both target
        // this engine gives 2, and activating another engine's configuration gives 0.
        int relevantEngineConfigCount = 0;
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version.state.equals(Version.State.Active) && FragmentInfo.isConfigTypeForEngineConfig(version.groupKindId)) {
                JavaEngine candidate = getFromVersion(version, JavaEngine.class);
                if (candidate != null && candidate.isAssociatedWithCurrentEngine(version.groupId, version.groupKindId, version.versionId)) {
                    // The deactivating version is counted but left out of the list, so the list
                    // shows the state after the change.
                    if (deactivating != null && configSameAs(deactivating, version)) {
                        relevantEngineConfigCount++;
                        continue;
                    }
                    orderedEngineConfigMap.put(version.stateChangeDateTime, candidate);
                }
            }
        }
        orderedEngineConfigList.clear();
        // TreeMap values come out in ascending date order, which puts the oldest configuration
        // first.
        orderedEngineConfigList.addAll(orderedEngineConfigMap.values());
        if (activating != null) {
            JavaEngine incomingEngineConfig = getFromVersion(activating, JavaEngine.class);
            if (incomingEngineConfig != null && incomingEngineConfig.isAssociatedWithCurrentEngine(activating.groupId, activating.groupKindId, activating.versionId)) {
                relevantEngineConfigCount++;
                // The incoming configuration is added last, so it overrides all the others when
                // callers apply later entries over earlier ones.
                orderedEngineConfigList.add(incomingEngineConfig);
            }
        }
        return relevantEngineConfigCount;
    }
    
    
    /**
     * Two versions are the same configuration only when groupId, groupKindId and versionId all
     * match.
     */
    private static boolean configSameAs(final Version c1, final Version c2) {
        return c1.groupId.equals(c2.groupId) && c1.groupKindId.equals(c2.groupKindId) && c1.versionId.equals(c2.versionId);
    }
    
    /**
     * Returns the first config in the version that is an instance of wantClass or a subclass, or
     * null when there is none.
     */
    private static <T extends Configuration> T getFromVersion(final Version version, final Class<? extends T> wantClass) {
        for (Config config : version.getConfigs()) {
            if (wantClass.isInstance(config)) {
                return (T) config;
            }
        }
        return null;
    }

}
