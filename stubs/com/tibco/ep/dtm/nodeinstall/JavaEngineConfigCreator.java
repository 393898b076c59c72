// Stand-in for the node installer's writer of an engine's KDS file, kept as HOCON.
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the engine's KDS file: the settings its JVM is launched with.
 */
public class JavaEngineConfigCreator {

    private static final String SCHEDULER_POLICY = "jvmSchedulerPolicy";
    private static final String SCHEDULER_PRIORITY = "jvmSchedulerPriority";
    private static final String SHUTDOWN_TIMER = "shutdownTimerSeconds";

    public static class CreatorInfo {
        public String jvmSchedulerPolicy;
        public int jvmSchedulerPriority;
        public int shutdownTimerSeconds = 60;
        public List<String> jvmArgs = new ArrayList<>();
        public List<String> externalClassPath = new ArrayList<>();
        public List<String> externalNativeLibraryPath = new ArrayList<>();
        public Map<String, String> systemProperties = new LinkedHashMap<>();
    }

    private final CreatorInfo info;

    public JavaEngineConfigCreator(final CreatorInfo info) {
        this.info = info;
    }

    public static Path getKDSFilePath(final Path engineDataArea) {
        return engineDataArea.resolve("engine.kds");
    }

    /**
     * Reads back the scheduler policy, priority and shutdown timer. The lists and properties start
     * empty: every update rebuilds them from all active configurations.
     */
    public static CreatorInfo parseKDSFile(final Path kdsFile) throws IOException {
        CreatorInfo info = new CreatorInfo();
        try {
            com.typesafe.config.Config kds = ConfigFactory.parseString(Files.readString(kdsFile));
            if (kds.hasPath(SCHEDULER_POLICY)) {
                info.jvmSchedulerPolicy = kds.getString(SCHEDULER_POLICY);
            }
            info.jvmSchedulerPriority = kds.getInt(SCHEDULER_PRIORITY);
            info.shutdownTimerSeconds = kds.getInt(SHUTDOWN_TIMER);
        } catch (ConfigException e) {
            throw new IOException(e.getMessage(), e);
        }
        return info;
    }

    public void create(final Path kdsFile) throws IOException, ValidationException {
        Map<String, Object> kds = new LinkedHashMap<>();
        if (info.jvmSchedulerPolicy != null) {
            kds.put(SCHEDULER_POLICY, info.jvmSchedulerPolicy);
        }
        kds.put(SCHEDULER_PRIORITY, info.jvmSchedulerPriority);
        kds.put(SHUTDOWN_TIMER, info.shutdownTimerSeconds);
        kds.put("jvmArgs", info.jvmArgs);
        kds.put("externalClassPath", info.externalClassPath);
        kds.put("externalNativeLibraryPath", info.externalNativeLibraryPath);
        kds.put("systemProperties", info.systemProperties);
        Files.writeString(kdsFile, ConfigValueFactory.fromMap(kds).render(ConfigRenderOptions.concise().setFormatted(true)));
    }
}
