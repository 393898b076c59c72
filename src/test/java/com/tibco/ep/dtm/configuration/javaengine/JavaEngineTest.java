/*
 * Runs a JavaEngine component against a temporary engine data area and checks how configuration
 * changes reach the engine's tunables and its KDS file. Before each test the engine name and data
 * area are set as system properties, a default KDS file is written, and the component is loaded
 * and initialized. Each test writes a HOCON file, reads it into a Version and activates, replaces
 * or deactivates it. It then checks EngineAPI's tunables for this engine and the KDS file parsed
 * with Typesafe Config. Teardown terminates the component, deletes every Version so that no
 * configuration stays active into the next test, and puts back the saved system properties.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationReader;
import com.tibco.ep.dtm.nodeinstall.JavaEngineConfigCreator;
import com.tibco.ep.dtm.tunable.EngineAPI;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test reads configuration files with the runtime's reader and activates them on an engine
 * whose component is loaded through its ServiceLoader registration.
 */
class JavaEngineTest {

    /**
     * The tunables expected once no active configuration sets jvmTuning, as after a deactivation
     * or a replace by a version without jvmTuning.
     */
    private static final Map<String, Long> DEFAULT_TUNABLES = Map.of("minimumDispatchThreads", 10L,
            "maximumDispatchThreads", 2000L, "timerResolutionMilliseconds", 1000L, "timerParallelism", 1L);

    /**
     * A fresh directory for each test: it is the engine data area holding the KDS file and the
     * written configuration files, and it also serves as a path that exists for externalClassPath.
     */
    @TempDir
    Path dir;

    /**
     * A copy is needed because System.getProperties returns the live object that setProperty
     * changes. JUnit creates a new instance for each test method, so this copy is taken before
     * that test sets anything.
     */
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    /**
     * The test for non-application engines replaces this field, so teardown terminates whichever
     * component was loaded last.
     */
    private JavaEngineComponentNotifier component;

    @BeforeEach
    void startEngine() throws Exception {
        // tunables() looks up "application::test", so this name and that key must stay in step.
        System.setProperty("com.kabira.platform.engine.name", "test");
        System.setProperty("com.tibco.ep.dtm.engine.data.area", dir.toString());
        // The default KDS file must exist before any activation; tests compare its text before and
        // after a refused change.
        new JavaEngineConfigCreator(new JavaEngineConfigCreator.CreatorInfo()).create(kdsFile());
        // Loaded after the properties are set, since the first test shows that the engine name in
        // force at initialization decides whether a notifier is created.
        component = loadComponent();
    }

    @AfterEach
    void stopEngine() {
        component.postConfigurationTerminate();
        // Without this, a name such as "a" would still count as active in the next test, and its
        // activation would become a replace.
        ManagedObject.extent(Version.class).forEach(ManagedObject::delete);
        System.setProperties(savedProperties);
    }

    @Test
    void componentCreatesNotifierOnApplicationEnginesOnly() {
        // Initializing on the application engine "test" registers exactly one configuration
        // notifier, and terminating it removes that notifier.
        assertEquals(1, ManagedObject.extent(JavaEngineConfigurationNotifier.class).size());
        component.postConfigurationTerminate();
        assertEquals(0, ManagedObject.extent(JavaEngineConfigurationNotifier.class).size());

        // An administration engine is not an application engine, so loading the component there
        // must create no notifier.
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        component = loadComponent();
        assertEquals(0, ManagedObject.extent(JavaEngineConfigurationNotifier.class).size());
    }

    @Test
    void schemaRefusesUndeclaredProperty() {
        // The undeclared key fails at read time, before any activation, and the message must name
        // it.
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> read("a", "1", "jvmTuning { minimumDispatchThreads = 5, bogus = 1 }"));
        assertTrue(e.getMessage().contains("bogus"), e.getMessage());
    }

    @Test
    void activateSetsTunablesAndWritesKDSFile() throws Exception {
        // Sets every supported key; dir and dir/.. exist, so the path checks pass.
        activate("a", "1", "jvmTuning { minimumDispatchThreads = 20, maximumDispatchThreads = 500, timerResolutionMilliseconds = 100,"
                + " timerParallelism = 2, schedulerPolicy = SCHED_RR, schedulerPriority = 5, shutdownTimerSeconds = 30 },"
                + " jvmArgs = [\"-Xmx1g\"], systemProperties { \"java.awt.headless\" = \"true\" },"
                + " externalClassPath = [\"" + dir + "\"], externalNativeLibraryPath { linux_x86_64 = [\"" + dir + "/..\"] }");

        // Only the four jvmTuning tunables reach EngineAPI; the scheduler and shutdown settings go
        // to the KDS file under the keys checked below.
        assertEquals(Map.of("minimumDispatchThreads", 20L, "maximumDispatchThreads", 500L,
                "timerResolutionMilliseconds", 100L, "timerParallelism", 2L), tunables());
        Config kds = kds();
        assertEquals(List.of("-Xmx1g"), kds.getStringList("jvmArgs"));
        assertEquals("true", kds.getObject("systemProperties").get("java.awt.headless").unwrapped());
        assertEquals(List.of(dir.toString()), kds.getStringList("externalClassPath"));
        assertEquals(List.of(dir + "/.."), kds.getStringList("externalNativeLibraryPath"));
        assertEquals("SCHED_RR", kds.getString("jvmSchedulerPolicy"));
        assertEquals(5, kds.getInt("jvmSchedulerPriority"));
        assertEquals(30, kds.getInt("shutdownTimerSeconds"));
    }

    @Test
    void replaceDropsTheFirstVersionsSettings() throws Exception {
        // The second version has the same name, so its activation replaces the first, and its lack
        // of jvmTuning must bring back the defaults.
        Version first = activate("a", "1", "jvmTuning { minimumDispatchThreads = 5 }, jvmArgs = [\"-Dfirst\"]");
        activate("a", "2", "jvmArgs = [\"-Dsecond\"]");

        assertEquals(Version.State.Inactive, first.state);
        // jvmArgs are replaced, not merged: "-Dfirst" is gone.
        assertEquals(List.of("-Dsecond"), kds().getStringList("jvmArgs"));
        assertEquals(DEFAULT_TUNABLES, tunables());
    }

    @Test
    void deactivateRestoresDefaults() throws Exception {
        activate("a", "1", "jvmTuning { minimumDispatchThreads = 5 }, jvmArgs = [\"-Da\"]").deactivate();

        assertEquals(DEFAULT_TUNABLES, tunables());
        assertEquals(List.of(), kds().getStringList("jvmArgs"));
    }

    @Test
    void missingPathsAreAllNamedAndNothingChanges() throws Exception {
        String kdsBefore = Files.readString(kdsFile());
        // The read succeeds; the missing paths are found only at activation.
        Version version = read("a", "1", "jvmTuning { minimumDispatchThreads = 3 }, externalClassPath = [\"/missing1\", \"/missing2\"],"
                + " externalNativeLibraryPath { windows_x86_64 = [\"/missing3\"] }");

        ConfigurationException e = assertThrows(ConfigurationException.class, version::activate);
        // Every missing path is named in one message, not only the first one found.
        for (String path : List.of("/missing1", "/missing2", "/missing3")) {
            assertTrue(e.getMessage().contains(path), e.getMessage());
        }
        assertEquals(Version.State.Inactive, version.state);
        assertEquals(kdsBefore, Files.readString(kdsFile()));
        // The engine may have no tunables entry at all; either way the refused value 3 must not
        // have been applied.
        assertTrue(tunables() == null || tunables().get("minimumDispatchThreads") != 3L);
    }

    @Test
    void deployToolRefusesKDSOnlySettingsAndNeverWritesKDSFile() throws Exception {
        // With the deploy tool in use, settings that exist only in the KDS file are refused.
        System.setProperty("com.tibco.ep.dtm.deploy.tool.used", "true");
        String kdsBefore = Files.readString(kdsFile());

        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> activate("a", "1", "jvm { shutdownTimerSeconds = 10 }"));
        assertEquals(JavaEngineMessageBundle.JAVA_ENGINE_CHANGE_FORBIDDEN_WITH_DEPLOY_TOOL, e.getMessage());

        // A version holding only tunables and jvmArgs is accepted, and its tunable is applied, yet
        // the KDS file stays byte for byte the same.
        activate("b", "1", "jvmTuning { minimumDispatchThreads = 7 }, jvmArgs = [\"-Db\"]");
        assertEquals(7L, tunables().get("minimumDispatchThreads"));
        assertEquals(kdsBefore, Files.readString(kdsFile()));
    }

    @Test
    void unreadableKDSFileFailsWithItsIOException() throws Exception {
        // A directory under the KDS file's name makes reading or writing that file fail with an
        // IOException, which must be kept as the cause.
        Files.delete(kdsFile());
        Files.createDirectory(kdsFile());

        ConfigurationException e = assertThrows(ConfigurationException.class, () -> activate("a", "1", "jvmArgs = [\"-Da\"]"));
        assertInstanceOf(IOException.class, e.getCause());
        assertTrue(e.getMessage().startsWith("The engine KDS file could not be updated"), e.getMessage());
    }

    @Test
    void launchSettingsOfAConfiguration() throws Exception {
        // Read without activating, so this checks the JavaEngine object alone; its only root is
        // JavaEngine.
        JavaEngine javaEngine = (JavaEngine) read("a", "1", "jvmArgs = [\"-Da\", \"-Db\"], systemProperties { x = \"1\" }").getConfigs().get(0);
        javaEngine.addEngineSystemProperty("y", "2");

        assertEquals(List.of("-Da", "-Db"), javaEngine.getEngineJVMArgs());
        assertEquals(Map.of("x", "1", "y", "2"), javaEngine.getEngineSystemProperties());
        // A null property name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> javaEngine.addEngineSystemProperty(null, "3"));

        // An empty JavaEngine block gives empty collections, not null.
        JavaEngine empty = (JavaEngine) read("b", "1", "").getConfigs().get(0);
        assertEquals(Map.of(), empty.getEngineSystemProperties());
        assertEquals(List.of(), empty.getEngineJVMArgs());
    }

    @Test
    void classPathsNewestFirstAndJvmArgsOldestFirst() throws Exception {
        // The directories must exist, or activation is refused as in the missing-path test.
        Path older = Files.createDirectory(dir.resolve("older"));
        Path newer = Files.createDirectory(dir.resolve("newer"));
        // Different names, so both versions stay active together and their settings are combined.
        activate("a", "1", "externalClassPath = [\"" + older + "\"], jvmArgs = [\"-Dolder\"]");
        activate("b", "1", "externalClassPath = [\"" + newer + "\"], jvmArgs = [\"-Dnewer\"]");

        // Class path entries come newest activation first, while jvmArgs come oldest first.
        assertEquals(List.of(newer.toString(), older.toString()), kds().getStringList("externalClassPath"));
        assertEquals(List.of("-Dolder", "-Dnewer"), kds().getStringList("jvmArgs"));
    }

    @Test
    void jvmTuningHidesJvm() throws Exception {
        // When jvmTuning is present, the whole jvm block is ignored: its thread count loses to 8
        // and its scheduler priority never reaches the KDS file.
        activate("a", "1", "jvm { minimumDispatchThreads = 7, schedulerPriority = 3 }, jvmTuning { minimumDispatchThreads = 8 }");

        assertEquals(8L, tunables().get("minimumDispatchThreads"));
        // 0 is the priority the default KDS file was created with.
        assertEquals(0, kds().getInt("jvmSchedulerPriority"));
    }

    // helpers

    private static JavaEngineComponentNotifier loadComponent() {
        // Takes the first Notifier registered with ServiceLoader and casts it, so the JavaEngine
        // component must come first on the test class path.
        JavaEngineComponentNotifier loaded = (JavaEngineComponentNotifier) ServiceLoader.load(Notifier.class).findFirst().orElseThrow();
        // Called here because no engine runs in the test to call it.
        loaded.postConfigurationInitialize();
        return loaded;
    }

    private Version read(final String name, final String version, final String javaEngine) throws Exception {
        // Each name and version pair gets its own file, so a second version does not overwrite the
        // first. The snippet is wrapped in the JavaEngine root of this configuration type, and the
        // version is quoted so it is read as a string.
        Path file = Files.writeString(dir.resolve(name + "-" + version + ".conf"), "name = " + name + ", version = \"" + version + "\","
                + " type = com.tibco.ep.dtm.configuration.javaengine, configuration { JavaEngine { " + javaEngine + " } }");
        return ConfigurationReader.read(file);
    }

    private Version activate(final String name, final String version, final String javaEngine) throws Exception {
        Version loaded = read(name, version, javaEngine);
        // A refused activation throws from here, and the returned Version is never seen by the
        // caller.
        loaded.activate();
        return loaded;
    }

    private Map<String, Long> tunables() {
        // The key is "application::" plus the engine name set in startEngine; it gives null when
        // the engine has no entry.
        return EngineAPI.getTunables().get("application::test");
    }

    private Path kdsFile() {
        return JavaEngineConfigCreator.getKDSFilePath(dir);
    }

    private Config kds() {
        // Parsed again on every call, so each check sees the latest write.
        return ConfigFactory.parseFile(kdsFile().toFile());
    }
}
