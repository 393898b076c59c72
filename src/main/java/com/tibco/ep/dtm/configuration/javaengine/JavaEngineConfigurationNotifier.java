/*
 * Reacts to the activation, replacement and deactivation of Java engine configurations on the
 * engine named by the com.kabira.platform.engine.name property. Each audit calls the superclass
 * audit first; activate and replace then validate the incoming version; all three finish in
 * updateRuntimeSettings. That method gets the engine's ordered configurations from
 * JavaEngine.getOrderedAffinityWithCurrentEngine. When at least one of them is changing in this
 * operation, it recomputes the four tunables, pushes them through EngineAPI and rewrites the KDS
 * file; otherwise it applies nothing.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This Notifier is used to provide
 * notifications on configuration changes to how
 * the engine is started, or how it is tuned.
 * <p>
 * This class applies tunables to the running engine, in addition to maintaining the KDS file.
 * See {@link #auditActivate(Version)}, {@link #auditReplace(Version, Version)},
 * and {@link #auditDeactivate(Version)}
 */
public class JavaEngineConfigurationNotifier extends
        StartupOnlyProcessedConfigurationNotifier {

    /**
     * Read once when the notifier is created; it is used in log messages and as the suffix of the
     * "application::" target passed to EngineAPI.
     */
    private final String ourEngineName = System.getProperty("com.kabira.platform.engine.name");
    
    public JavaEngineConfigurationNotifier() {
        // The default configuration type name is this class's package name.
        this(JavaEngineConfigurationNotifier.class.getPackage().getName());
    }
    
    /**
     * Subclasses pass their own configuration type name to the superclass.
     */
    protected JavaEngineConfigurationNotifier(final String configurationTypeName) {
        super(configurationTypeName);
        
        getLogger().debug(MessageFormat.format("creating engine configuration notifier for engine {0}", ourEngineName));
    }
    
    /**
     * Validation runs before updateRuntimeSettings, so a bad path or a deploy-tool conflict throws
     * before any tunable or KDS change; null means nothing is being deactivated.
     */
    @Override
    public void auditActivate(Version version) throws ConfigurationException {
        getLogger().debug(MessageFormat.format("auditing activation of engine configuration {0} {1} on engine {2}", version.getName(), version.versionId, ourEngineName));
        super.auditActivate(version);
        runtimeValidate(version);
        updateRuntimeSettings(null, version);
    }
    
    /**
     * The class argument is ignored, and the steps are the same as in auditActivate(Version).
     */
    @Deprecated
    protected void auditActivate(
        final java.lang.Class<? extends JavaEngine> clazz, Version version) throws ConfigurationException {
        getLogger().debug(MessageFormat.format("auditing activation of engine configuration {0} {1} on engine {2}", version.getName(), version.versionId, ourEngineName));
        super.auditActivate(version);
        runtimeValidate(version);
        updateRuntimeSettings(null, version);
    }
    
    /**
     * Only the activating version is validated; the deactivating one is passed on so that it is
     * dropped from the ordered list.
     */
    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
        getLogger().debug(MessageFormat.format("auditing replace of engine configuration {0} {1} with {2} on engine {3}", deactivating.getName(), deactivating.versionId, activating.versionId, ourEngineName));
        super.auditReplace(deactivating, activating);
        runtimeValidate(activating);
        updateRuntimeSettings(deactivating, activating);
    }
    
    /**
     * The class argument is ignored, and the steps are the same as in auditReplace(Version,
     * Version).
     */
    @Deprecated
    protected
    void auditReplace(final java.lang.Class<? extends JavaEngine> clazz, Version deactivating, Version activating) throws ConfigurationException {
        getLogger().debug(MessageFormat.format("auditing replace of engine configuration {0} {1} with {2} on engine {3}", deactivating.getName(), deactivating.versionId, activating.versionId, ourEngineName));
        super.auditReplace(deactivating, activating);
        runtimeValidate(activating);
        updateRuntimeSettings(deactivating, activating);
    }
    
    /**
     * There is no validation because nothing new arrives; passing the version as deactivating
     * removes it from the list and still counts the change as relevant.
     */
    @Override
    public void auditDeactivate(Version version) throws ConfigurationException {
        getLogger().debug(MessageFormat.format("auditing deactivation of engine configuration {0} {1} on engine {2}", version.getName(), version.versionId, ourEngineName));
        super.auditDeactivate(version);
        updateRuntimeSettings(version, null);
    }
    
    /**
     * Validates only when the version holds a JavaEngine configuration for the current engine, so
     * configurations for other engines pass silently.
     */
    protected void runtimeValidate(final Version version) throws ConfigurationException {
        JavaEngine javaEngine = getInstanceFromVersion(version, JavaEngine.class);
        if (javaEngine != null && javaEngine.isAssociatedWithCurrentEngine(version.groupId, version.groupKindId, version.versionId)) {
            javaEngine.runtimeValidate();
        }
    }

    private void updateRuntimeSettings(final Version deactivating, final Version activating) throws ConfigurationException {
        List<JavaEngine> orderedEngineConfigs = new ArrayList<JavaEngine>();
        int relevantEngineConfigCount = JavaEngine.getOrderedAffinityWithCurrentEngine(deactivating, activating, orderedEngineConfigs);
        // A count of zero means the operation touched only other engines' configurations, so the
        // current settings are left as they are.
        if (relevantEngineConfigCount > 0) {
            getLogger().debug(MessageFormat.format("updating runtime settings for engine {0}, {1} relevant engine configs this operation, {2} configs total", ourEngineName, relevantEngineConfigCount, orderedEngineConfigs.size()));
            updateTunables(orderedEngineConfigs);
            updateKDS(orderedEngineConfigs);
        } else {
            getLogger().debug(MessageFormat.format("no update of runtime settings for engine {0}, no relevant engine configs this operation, {1} configs total", ourEngineName, orderedEngineConfigs.size()));
        }
    }

    /**
     * Starts from the JVM defaults, and each configuration with a tuning block replaces all four
     * values at once, preferring jvmTuning over jvm. For [A with min 5, B with no JVM block] the
     * result is 5; if B has a jvmTuning block, all four come from B, including values left at
     * JVM's field defaults.
     */
    private void updateTunables(List<JavaEngine> orderedEngineConfigs) {
        long minimumDispatchThreads = JVM.DEFAULT_MINIMUM_DISPATCH_THREADS;
        long maximumDispatchThreads = JVM.DEFAULT_MAXIMUM_DISPATCH_THREADS;
        long timerResolutionMilliseconds = JVM.DEFAULT_TIMER_RESOLUTION_MILLISECONDS;
        long timerParallelism = JVM.DEFAULT_TIMER_PARALLELISM;

        for (JavaEngine engineConfig : orderedEngineConfigs) {
            if (engineConfig.jvmTuning != null) {
                minimumDispatchThreads = engineConfig.jvmTuning.minimumDispatchThreads;
                maximumDispatchThreads = engineConfig.jvmTuning.maximumDispatchThreads;
                timerResolutionMilliseconds = engineConfig.jvmTuning.timerResolutionMilliseconds;
                timerParallelism = engineConfig.jvmTuning.timerParallelism;
            } else if (engineConfig.jvm != null) {
                minimumDispatchThreads = engineConfig.jvm.minimumDispatchThreads;
                maximumDispatchThreads = engineConfig.jvm.maximumDispatchThreads;
                timerResolutionMilliseconds = engineConfig.jvm.timerResolutionMilliseconds;
                timerParallelism = engineConfig.jvm.timerParallelism;
            }
        }
        getLogger().trace(MessageFormat.format("tunables update for engine {0}, minimumDispatchThreads {1}", ourEngineName, minimumDispatchThreads));
        getLogger().trace(MessageFormat.format("tunables update for engine {0}, maximumDispatchThreads {1}", ourEngineName, maximumDispatchThreads));
        getLogger().trace(MessageFormat.format("tunables update for engine {0}, timerResolutionMilliseconds {1}", ourEngineName, timerResolutionMilliseconds));
        getLogger().trace(MessageFormat.format("tunables update for engine {0}, timerParallelism {1}", ourEngineName, timerParallelism));
        
        // The thread counts are narrowed to int before they are passed on.
        EngineAPI.setMinimumDispatchThreads("application::" + ourEngineName, (int)minimumDispatchThreads);
        EngineAPI.setMaximumDispatchThreads("application::" + ourEngineName, (int)maximumDispatchThreads);
        EngineAPI.setTimerResolutionMilliseconds("application::" + ourEngineName, timerResolutionMilliseconds);
        EngineAPI.setTimerParallelism("application::" + ourEngineName, timerParallelism);
    }

    private void updateKDS(List<JavaEngine> orderedEngineConfigs) throws ConfigurationException {
        // When running under the deploy tool, the KDS file is left alone, which matches the
        // KDS-only settings that runtimeValidate rejects in that mode.
        if (Boolean.valueOf(System.getProperty("com.tibco.ep.dtm.deploy.tool.used", Boolean.FALSE.toString()))) {
            getLogger().trace(MessageFormat.format("no KDS file update for engine {0}, running under deploy tool", ourEngineName));
            return;
        }
        
        getLogger().trace(MessageFormat.format("KDS file update for engine {0}", ourEngineName));

        // Validation should always succeed, since we already check during activation and replace
        try {
            // The creator parses the current KDS file and merges in these configurations when it
            // is constructed, so an unreadable file fails here with an IOException.
            UpdatingJavaEngineConfigCreator creator = new UpdatingJavaEngineConfigCreator(orderedEngineConfigs);
            creator.update();
        } catch (ValidationException e) {
            // With assertions disabled, the ValidationException is dropped and the method returns
            // normally.
            assert false : "internal error validating engine configuration: " + e.getMessage();
        } catch (IOException e) {
            // The IOException is kept as the cause of the ConfigurationException, so the audit
            // fails with the file error attached.
            throw new ConfigurationException(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_CONFIG_NOTIFIER_KDS_UPDATE_ERROR, e.getMessage()), e);
        }
    }

}
