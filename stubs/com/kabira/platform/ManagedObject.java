// Stand-in for the node runtime's managed object: the runtime can't be had, so objects are kept in memory.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A runtime-managed object. Each object is recorded when it is created and stays in its class's
 * extent until it is deleted.
 */
public class ManagedObject {

    private static final List<Object> OBJECTS = new ArrayList<>();

    protected ManagedObject() {
        synchronized (OBJECTS) {
            OBJECTS.add(this);
        }
    }

    /**
     * Returns the recorded objects that are instances of the class, in creation order.
     */
    public static <T> List<T> extent(final Class<T> clazz) {
        List<T> extent = new ArrayList<>();
        synchronized (OBJECTS) {
            for (Object object : OBJECTS) {
                if (clazz.isInstance(object)) {
                    extent.add(clazz.cast(object));
                }
            }
        }
        return extent;
    }

    public static void delete(final Object object) {
        synchronized (OBJECTS) {
            OBJECTS.remove(object);
        }
    }
}
