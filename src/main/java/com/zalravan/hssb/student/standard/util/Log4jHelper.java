/*
 * Thin wrapper over android-logging-log4j: Configure fills one shared LogConfigurator with
 * file-appender settings and applies them, and getLogger returns named log4j loggers.
 */
package com.zalravan.hssb.student.standard.util;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Logger;

public class Log4jHelper {
    /**
     * One instance for every Configure call, so settings not overwritten by a later call carry
     * over.
     */
    private final static LogConfigurator _logConfigurator = new LogConfigurator();

    public static void Configure(String fileName, String filePattern, int maxBackupSize , long maxFileSize) {
        _logConfigurator.setUseFileAppender(true);
        _logConfigurator.setFileName(fileName);
        _logConfigurator.setFilePattern(filePattern);
        _logConfigurator.setMaxBackupSize(maxBackupSize);
        _logConfigurator.setMaxFileSize(maxFileSize);
        _logConfigurator.configure();
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
