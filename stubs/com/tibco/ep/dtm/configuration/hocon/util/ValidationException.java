// Stand-in for the node runtime's validation exception.
package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * Settings that fail validation.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;
}
