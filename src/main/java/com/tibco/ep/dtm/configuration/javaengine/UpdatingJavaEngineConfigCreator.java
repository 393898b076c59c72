/*
 * Rebuilds the engine's KDS file from its current contents plus an ordered list of JavaEngine
 * configurations. The constructor parses the existing file, overlays the scheduler settings,
 * shutdown timer, JVM arguments and system properties from oldest to newest, then appends class
 * path and native library path entries with the newest first. update writes the merged result to a
 * temporary file beside the existing one and then moves it over the original.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.nodeinstall.JavaEngineConfigCreator;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class UpdatingJavaEngineConfigCreator extends JavaEngineConfigCreator {

    /**
     * This is both the file that is read and the target of update's move.
     */
    final Path existingKDSFilePath;

    UpdatingJavaEngineConfigCreator(final List<JavaEngine> engineConfigs) throws IOException {
        // The data area comes from a system property and defaults to the working directory, and
        // JavaEngineConfigCreator derives the KDS file location from it.
        this(JavaEngineConfigCreator.getKDSFilePath(Paths.get(System.getProperty("com.tibco.ep.dtm.engine.data.area", "."))), engineConfigs);
    }

    /*pkg*/ UpdatingJavaEngineConfigCreator(final Path existingKDSFilePath, final List<JavaEngine> engineConfigs) throws IOException {
        // The static merge runs before the superclass constructor, because the superclass is built
        // from the merged CreatorInfo.
        super(toCreatorInfo(existingKDSFilePath, engineConfigs));
        this.existingKDSFilePath = existingKDSFilePath;
    }
    
    /*pkg*/ Path getExistingKDSFilePath() {
        return existingKDSFilePath;
    }
    
    private static CreatorInfo toCreatorInfo(final Path existingKDSFilePath, final List<JavaEngine> engineConfigs) throws IOException {
        BasicUtils.assertNotNull("existingKDSFilePath", existingKDSFilePath);
        BasicUtils.assertNotNull("engineConfigs", engineConfigs);
        
        // The merge starts from the file's parsed values, so settings that no configuration
        // touches keep what the file already had.
        CreatorInfo info = parseKDSFile(existingKDSFilePath);
        
        //
        // Non-ordered values (i.e. written in random order in the KDS file), so later engine config values override earlier ones...
        //
        for (JavaEngine engineConfig : engineConfigs) {
            // The scheduler policy changes only when it is set, but the priority and the shutdown
            // timer are always overwritten. A configuration whose jvmTuning leaves the timer unset
            // therefore writes the default of 60.
            if (engineConfig.jvmTuning != null) {
                if (engineConfig.jvmTuning.schedulerPolicy != null) {
                    info.jvmSchedulerPolicy = engineConfig.jvmTuning.schedulerPolicy.toString();
                }
                info.jvmSchedulerPriority = (int)engineConfig.jvmTuning.schedulerPriority;
                info.shutdownTimerSeconds = (int)engineConfig.jvmTuning.shutdownTimerSeconds;
            } else if (engineConfig.jvm != null) {
                if (engineConfig.jvm.schedulerPolicy != null) {
                    info.jvmSchedulerPolicy = engineConfig.jvm.schedulerPolicy.toString();
                }
                info.jvmSchedulerPriority = (int)engineConfig.jvm.schedulerPriority;
                info.shutdownTimerSeconds = (int)engineConfig.jvm.shutdownTimerSeconds;
            }
            // Arguments and properties from every configuration build up in order, so a later
            // configuration's property with the same key replaces an earlier one.
            if (engineConfig.jvmArgs != null) {
                for (String arg : engineConfig.jvmArgs) {
                    info.jvmArgs.add(arg);
                }
            }
            if (engineConfig.systemProperties != null) {
                for (Map.Entry<String, Object> ent : engineConfig.systemProperties.entrySet()) {
                    info.systemProperties.put(ent.getKey(), (String)ent.getValue());
                }
            }
        }
        
        //
        // NOTE: these values are order-dependent, so they are concatenated newest configuration first.
        //
        List<JavaEngine> reversedConfigs = new ArrayList<>(engineConfigs);
        // The reversal works on a copy, which leaves the caller's list in its oldest-first order.
        Collections.reverse(reversedConfigs);
        
        // For [A with class path a.jar, B with class path b.jar], the result is b.jar then a.jar,
        // so the newest configuration's entries come first.
        for (JavaEngine engineConfig : reversedConfigs) {
            if (engineConfig.externalNativeLibraryPath != null) {
                // Entries for every known OS code go into the one native library path list, in the
                // order of the OS codes.
                for (String osCode : BasicUtils.getDTMOSCodes()) {
                    String[] externalNativeLibraryPath = (String[]) engineConfig.externalNativeLibraryPath.get(osCode);
                    if (externalNativeLibraryPath != null) {
                        for (String nativeLibPathElt : externalNativeLibraryPath) {
                            info.externalNativeLibraryPath.add(nativeLibPathElt);
                        }
                    }
                }
            }
            if (engineConfig.externalClassPath != null) {
                for (String classPathElt : engineConfig.externalClassPath) {
                    info.externalClassPath.add(classPathElt);
                }
            }
        }
        
        return info;
    }
    
    public void update() throws IOException, ValidationException {
        
        // The temporary file is created in the same directory as the target, so the move can
        // usually be atomic.
        Path tempKDSFile = Files.createTempFile(existingKDSFilePath.getParent(), "engine", ".kds");
        try {
            create(tempKDSFile);
            try {
                // Tries an atomic replace first, so readers see either the old file or the new one
                // and never a partly written one.
                Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException faee) {
                // fall back to a non-atomic replace
                Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // When the filesystem cannot move atomically, the code falls back to a plain
                // replace.
                Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | ValidationException e) {
            // On an I/O or validation failure the temp file is deleted and the original exception
            // is rethrown. If the delete itself fails, its exception is thrown instead.
            Files.delete(tempKDSFile);
            // The original failure reaches the caller once the temporary file has been removed.
            throw e;
        }

    }
}
