// Stand-in for the foundation common layer: a named log, written through java.util.logging.
package com.ibm.team.foundation.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FoundationLog {

    private final Logger fLogger;

    private FoundationLog(String name) {
        fLogger = Logger.getLogger(name);
    }

    public static FoundationLog getLog(String name) {
        return new FoundationLog(name);
    }

    public void warn(Object message, Throwable t) {
        fLogger.log(Level.WARNING, String.valueOf(message), t);
    }
}
