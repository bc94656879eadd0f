package com.ibm.mobile.services.core.internal;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Main logging API. <br>
 * Category-based logging (l, t, v, d) happens if and only if the category<br>
 * is one of the required levels (WTF, ERROR, WARNING, INFO) or has been added<br>
 * as a log category.
 * <p/>
 * <b>Usage notes</b>
 * <p/>
 * If the requested category is neither required nor added, no message is logged.
 * The e, i, w and wtf methods always log.
 */
public class IBMLogger {
    private static Set<String> requiredSet = new HashSet<String>();
    /**
     * Holds categories enabled at runtime. Lookups are exact, case-sensitive string matches, so
     * "debug" does not enable d.
     */
    private static Set<String> categorySet = new HashSet<String>();
    private static IBMLogger instance;

    /**
     * Constant names double as category keys through toString(), so renaming one changes the
     * string callers must pass to addLogCategory or l.
     */
    private static enum LogLevel {
        ERROR, WARNING, INFO, TRACE, DEBUG, WTF, VERBOSE
    }

    // Initialize required set
    static {
        // These four always pass the check in l, so l("INFO", ...) logs even with no categories
        // added; e, i, w and wtf skip the check entirely.
        requiredSet.add(LogLevel.WTF.toString());
        requiredSet.add(LogLevel.ERROR.toString());
        requiredSet.add(LogLevel.WARNING.toString());
        requiredSet.add(LogLevel.INFO.toString());
    }

    private IBMLogger() {
    }
    
    /**
     * Adding an existing category has no effect; a category stays enabled until removeLogCategory
     * is called.
     */
    public synchronized static void addLogCategory(String category) {
        categorySet.add(category);
    }

    public synchronized static void removeLogCategory(String category) {
        categorySet.remove(category);
    }

    /**
     * Only the first call creates the instance and seeds categorySet; later calls return it and
     * ignore their argument. A null set on the first call throws NullPointerException.
     */
    static final IBMLogger initializeLogger(Set<String> categorySet) {
        if (instance == null) {
            instance = new IBMLogger();
            IBMLogger.categorySet.addAll(categorySet);
        }
        return instance;
    }

    /** ---------- Blessed logging API ---------- **/

    /**
     * Log the message string at VERBOSE if the specified level is enabled
     * 
     * @param level   The logging level
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void l(String level, String tag, String message, Throwable throwable) {
        // Every enabled category is written at Android VERBOSE priority, so TRACE and even INFO
        // messages sent through l appear as V. A null level matches neither set and is dropped.
        if (requiredSet.contains(level) || categorySet.contains(level)) {
            Log.v(tag, message, throwable);
        }
    }

    /**
     * Log the message string at VERBOSE if the specified level is enabled
     * 
     * @param level   The logging level
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void l(String level, String tag, String message) {
        if (requiredSet.contains(level) || categorySet.contains(level)) {
            Log.v(tag, message);
        }
    }

    /**
     * Log the message string to the TRACE level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void t(String tag, String message, Throwable throwable) {
        // TRACE is not a required category, so this logs only after addLogCategory("TRACE").
        l(LogLevel.TRACE.toString(),tag,message,throwable);
    }

    /**
     * Log the message string to the TRACE level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void t(String tag, String message) {
        l(LogLevel.TRACE.toString(),tag,message);
    }

    /**
     * Log the message string to the DEBUG level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void d(String tag, String message, Throwable throwable) {
        // DEBUG is checked directly and written at Android DEBUG priority, unlike t and v, which
        // go through l and log at VERBOSE.
        if (requiredSet.contains(LogLevel.DEBUG.toString()) || categorySet.contains(LogLevel.DEBUG.toString())) {
            Log.d(tag, message, throwable);
        }
    }

    /**
     * Log the message string to the DEBUG level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void d(String tag, String message) {
        if (requiredSet.contains(LogLevel.DEBUG.toString()) || categorySet.contains(LogLevel.DEBUG.toString())) {
            Log.d(tag, message);
        }
    }

    /**
     * Log the message string to the WARNING level
     * 
     * @param tag   The log tag
     * @param throwable   The throwable with the warning message
     */
    public static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

    /**
     * Log the message string to the WARNING level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Log the message string to the WARNING level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    /**
     * Log the throwable as a WTF failure
     * 
     * @param tag   The log tag
     * @param throwable   The throwable with the failure message
     */
    public static void wtf(String tag, Throwable throwable) {
        Log.wtf(tag, throwable);
    }

    /**
     * Log the message string as a WTF failure
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void wtf(String tag, String message) {
        Log.wtf(tag, message);
    }

    /**
     * Log the message string as a WTF failure
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void wtf(String tag, String message, Throwable throwable) {
        Log.wtf(tag, message, throwable);
    }

    /**
     * Log the message string to the ERROR level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Log the message string to the ERROR level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Log the message string to the VERBOSE level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void v(String tag, String message, Throwable throwable) {
        l(LogLevel.VERBOSE.toString(),tag,message,throwable);
    }

    /**
     * Log the message string to the VERBOSE level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void v(String tag, String message) {
        l(LogLevel.VERBOSE.toString(),tag,message);
    }
    
    /**
     * Log the message string to the INFO level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     */
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
    
    /**
     * Log the message string to the INFO level
     * 
     * @param tag   The log tag
     * @param message   The log message string
     * @param throwable   The throwable
     */
    public static void i(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

}
