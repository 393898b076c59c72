// Stand-in for the node runtime's utilities.
package com.tibco.ep.dtm.configuration.hocon.util;

import java.text.MessageFormat;
import java.util.List;

public final class BasicUtils {

    private BasicUtils() {
    }

    public static void assertNotNull(final String name, final Object value) {
        if (value == null) {
            throw new IllegalArgumentException(MessageFormat.format("{0} must not be null", name));
        }
    }

    /**
     * The codes of the operating systems that engines run on.
     */
    public static List<String> getDTMOSCodes() {
        return List.of("macos_x86_64", "linux_x86_64", "windows_x86_64");
    }
}
