/*
 * Gives named message patterns to this package, which formats them with MessageFormat, for example
 * to add a path or an OS code.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.logging.MessageBundle;

public class JavaEngineMessageBundle extends MessageBundle {
        
    public static String JAVA_ENGINE_CHANGE_FORBIDDEN_WITH_DEPLOY_TOOL;
    public static String JAVA_ENGINE_CONFIG_NOTIFIER_KDS_UPDATE_ERROR;
    public static String JAVA_ENGINE_EXT_CLASS_PATH_ERROR;
    public static String JAVA_ENGINE_EXT_NATIVE_LIB_PATH_ERROR;
    public static String JAVA_ENGINE_FILE_NOT_FOUND;
    
    static {
        // The public static fields are filled in when the class loads, before any message field is
        // read.
        initializeMessages(JavaEngineMessageBundle.class);
    }

}
