package com.selnofen.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnofen.core.Exceptions.CaughtExceptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * A null tag matches entries of any tag.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ((tag == null || tag.equals(item.tag)) && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void errorAndUserForwardTheFormattedMessage() {
        Logger logger = new Logger("tag");
        logger.error("error %s", "7");
        logger.user("user %s", "8");
        assertTrue(logged("tag", "error 7"));
        assertTrue(logged("tag", "user 8"));
    }

    @Test
    public void levelsOutsideTheRangeAreIgnored() {
        Logger logger = new Logger();
        // The level is set statically, so every Logger instance reports the same current level.
        Logger.setLevel(Logger.WARN);
        // One above ASSERT is out of range, so it is ignored and WARN stays.
        Logger.setLevel(Logger.ASSERT + 1);
        assertEquals(Logger.WARN, logger.currentLevel());
        Logger.setLevel(Logger.VERBOSE);
        assertEquals(Logger.VERBOSE, logger.currentLevel());
    }

    @Test
    public void caughtExceptionsAreReportedThroughTheLogger() {
        CaughtExceptionManager.handleException(new IllegalStateException("caught here"));
        // A null exception must not throw.
        CaughtExceptionManager.handleException(null);
        assertTrue(logged(null, "caught here"));
    }
}
