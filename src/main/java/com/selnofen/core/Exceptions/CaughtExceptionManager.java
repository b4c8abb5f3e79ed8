package com.selnofen.core.Exceptions;

import com.selnofen.core.log.Logger;
import com.selnofen.core.util.Utility;

/**
 * Reports caught exceptions through the project's Logger. It never throws, and a report that
 * fails (and calls back here) is dropped instead of looping.
 */
public final class CaughtExceptionManager {

    private static final ThreadLocal<Boolean> reporting = new ThreadLocal<>();

    private CaughtExceptionManager() {
    }

    public static void handleException(Throwable throwable) {
        if (throwable == null || reporting.get() != null) {
            return;
        }
        reporting.set(Boolean.TRUE);
        try {
            new Logger().error("%s", Utility.getStacktraceString(throwable));
        } catch (Throwable ignored) {
            // nothing left to report to
        } finally {
            reporting.remove();
        }
    }
}
