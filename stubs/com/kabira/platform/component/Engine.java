// Stand-in for the node runtime's engine start: loads the components, then runs the configuration actions given.
package com.kabira.platform.component;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationReader;
import com.tibco.ep.dtm.nodeinstall.JavaEngineConfigCreator;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Runs one application engine. Arguments: actions run in order, {@code activate FILE} or
 * {@code deactivate NAME}. The exit status is 1 when any action was refused.
 */
public final class Engine {

    private static final String ENGINE_NAME = "com.kabira.platform.engine.name";

    private Engine() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length % 2 != 0) {
            System.err.println("usage: [activate FILE | deactivate NAME]...");
            System.exit(2);
        }
        if (System.getProperty(ENGINE_NAME) == null) {
            System.setProperty(ENGINE_NAME, "engine");
        }
        // As node install does, the KDS file is created when the engine has none.
        Path kdsFile = JavaEngineConfigCreator.getKDSFilePath(Paths.get(System.getProperty("com.tibco.ep.dtm.engine.data.area", ".")));
        if (!Files.exists(kdsFile)) {
            new JavaEngineConfigCreator(new JavaEngineConfigCreator.CreatorInfo()).create(kdsFile);
        }

        List<Notifier> notifiers = new ArrayList<>();
        for (Notifier notifier : ServiceLoader.load(Notifier.class)) {
            notifier.postConfigurationInitialize();
            notifiers.add(notifier);
        }

        boolean refused = false;
        for (int i = 0; i < args.length; i += 2) {
            try {
                if (args[i].equals("activate")) {
                    ConfigurationReader.read(Paths.get(args[i + 1])).activate();
                } else if (args[i].equals("deactivate") && Version.getActive(args[i + 1]) != null) {
                    Version.getActive(args[i + 1]).deactivate();
                } else {
                    throw new ConfigurationException(MessageFormat.format("cannot {0} {1}", args[i], args[i + 1]));
                }
                System.out.println(MessageFormat.format("{0} {1}: done", args[i], args[i + 1]));
            } catch (ConfigurationException e) {
                System.out.println(MessageFormat.format("{0} {1}: refused: {2}", args[i], args[i + 1], e.getMessage()));
                refused = true;
            }
        }

        for (Notifier notifier : notifiers) {
            notifier.postConfigurationTerminate();
        }
        System.out.println(MessageFormat.format("tunables: {0}", EngineAPI.getTunables()));
        try {
            System.out.println(MessageFormat.format("{0}:\n{1}", kdsFile, Files.readString(kdsFile)));
        } catch (IOException e) {
            System.out.println(MessageFormat.format("{0}: cannot be read: {1}", kdsFile, e));
        }
        System.exit(refused ? 1 : 0);
    }
}
