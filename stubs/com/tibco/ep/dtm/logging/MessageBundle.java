// Stand-in for the node runtime's message bundles.
package com.tibco.ep.dtm.logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ResourceBundle;

public abstract class MessageBundle {

    /**
     * Sets each public static String field of the class to the text under the field's name in the
     * properties resource named after the class. A missing key throws.
     */
    protected static void initializeMessages(final Class<?> clazz) {
        ResourceBundle bundle = ResourceBundle.getBundle(clazz.getName());
        for (Field field : clazz.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    field.set(null, bundle.getString(field.getName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
