package com.tibco.ep.dtm.configuration.javaengine;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

/**
 * Component notifier which installs a {@link JavaEngineConfigurationNotifier}
 * on engines other than the administration engine.
 * 
 * @see com.tibco.ep.dtm.configuration.javaengine.JavaEngineConfigurationNotifier
 */
public class JavaEngineComponentNotifier extends Notifier {
    
    private JavaEngineConfigurationNotifier javaEngineConfigurationNotifier;
    
    /**
     * Creates the configuration notifier unless running on the administration engine.
     */
    protected void postConfigurationInitialize() {
        // The administration engine gets no configuration notifier, so engine configuration
        // changes are never applied to it from here.
        if (!isAdministrationEngine()) {
            createConfigurationNotifier();
        }
    }

    /**
     * Override this method to prevent this component from deleting the configuration notifier
     * when the component is unloaded.
     */
    protected void postConfigurationTerminate() {
        // Delete the notifier which is not a configuration object but part of
        // Component
        JavaEngineConfigurationNotifier notifier = getConfigurationNotifier();

        // The notifier is null on the administration engine, where none was created.
        if (notifier != null)
            ManagedObject.delete(notifier);
    }
    
    private boolean isAdministrationEngine() {
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        // The engine name property must be set. With assertions disabled, a missing name fails
        // with NullPointerException at equals.
        assert (engineName != null);
        return engineName.equals("System::administration");
    }
    
    /**
     * Override this method in a derived notifier to create your own configuration
     * notifier derived from {@link JavaEngineConfigurationNotifier}. Creation is restricted to
     * this method to allow derived notifiers to set configuration specific
     * state.
     */
    protected void createConfigurationNotifier() {
        // The notifier is stored so that postConfigurationTerminate can delete it.
        javaEngineConfigurationNotifier = new JavaEngineConfigurationNotifier();
    }
    
    /**
     * Return the JavaEngineConfigurationNotifier the notifier is using. Derived
     * notifiers can use this for any processing they need.
     * 
     * @see JavaEngineConfigurationNotifier
     * 
     */
    protected JavaEngineConfigurationNotifier getConfigurationNotifier() {
        return javaEngineConfigurationNotifier;
    }

}
