/*
 * Gives the client classes one shared commons-logging Log, named after the package, and cannot
 * itself be instantiated.
 */
package com.ibm.rqm.integration.client.clientlib;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Logger {
    
    private static final String BUNDLE_ID = "com.ibm.rqm.integration.client.clientlib";

    public static final Log Log = LogFactory.getLog(BUNDLE_ID);
    
    /**
     * Prevents instantiation.
     */
    private Logger() {}
}
