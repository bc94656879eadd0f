/*
 * Checks which IBMLogger levels reach the Android log under Robolectric. Error, info, warn and wtf
 * are expected to log every time, while trace, debug and verbose log only when their category has
 * been added.
 */
package com.ibm.mobile.services.core.internal;

import static org.junit.Assert.assertEquals;

import com.ibm.mobile.services.core.BluemixTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class IBMLoggerTest extends BluemixTestBase {

    private static final String TAG = "LoggerTest";

    /**
     * Counts this tag's entries and then clears the log, so each assertion counts only the calls
     * made since the previous count.
     */
    private static int logged() {
        int count = ShadowLog.getLogsForTag(TAG).size();
        ShadowLog.reset();
        return count;
    }

    @Test
    public void onlyAddedCategoriesLogDebugTraceAndVerbose() throws Exception {
        initialize();
        IBMLogger.e(TAG, "e");
        IBMLogger.i(TAG, "i");
        IBMLogger.w(TAG, "w");
        IBMLogger.wtf(TAG, "wtf");
        assertEquals(4, logged());

        // dev_config.json's logCategories adds TRACE
        IBMLogger.t(TAG, "t");
        IBMLogger.d(TAG, "d");
        IBMLogger.v(TAG, "v");
        assertEquals(1, logged());

        IBMLogger.addLogCategory("DEBUG");
        IBMLogger.addLogCategory("VERBOSE");
        IBMLogger.d(TAG, "d");
        IBMLogger.v(TAG, "v");
        assertEquals(2, logged());

        // Removing both categories returns the logger to where it started, so debug and verbose
        // are dropped again.
        IBMLogger.removeLogCategory("DEBUG");
        IBMLogger.removeLogCategory("VERBOSE");
        IBMLogger.d(TAG, "d");
        IBMLogger.v(TAG, "v");
        assertEquals(0, logged());
    }
}
