package com.selnofen.core.log;

/**
 * Each log method takes a message followed by String arguments; e can also carry a Throwable.
 */
public interface ILogger {

    void setTag(String tag);

    int currentLevel();

    void v(String message, String... args);

    void d(String message, String... args);

    void i(String message, String... args);

    void w(String message, String... args);

    void e(String message, String... args);

    void e(Throwable throwable, String message, String... args);

    void s(String message, String... args);

    void x(String message, String... args);

    void error(String message, String... args);

    void user(String message, String... args);

    String getLogLine();
}
