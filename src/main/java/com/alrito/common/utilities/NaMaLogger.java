/*
 * Sends info messages to one JDK logger named after this class.
 */
package com.alrito.common.utilities;

import java.util.logging.Logger;

public class NaMaLogger {
    private static final Logger logger = Logger.getLogger(NaMaLogger.class.getName());

    public static void info(String message) {
        logger.info(message);
    }
}
