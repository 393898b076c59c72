// Stand-in for the node runtime's component notifier.
package com.kabira.platform.component;

/**
 * Base of a component's notifier. The engine calls the hooks when it loads and unloads the component.
 */
public abstract class Notifier {

    protected void postConfigurationInitialize() {
    }

    protected void postConfigurationTerminate() {
    }
}
