/*
 * Filters log calls by a global level and an enable flag, builds a prefix from the thread name and
 * a calling class taken from the stack trace, and forwards formatted messages through two methods
 * found by reflection when the class initializes. The tag default, level, enable flag and resolved
 * methods are static, so every instance shares them. All literal text is produced at run time by
 * decodeString from the shared byte table. Only error and user hand their messages on; getLogLine
 * returns its text to the caller.
 */
package com.selnofen.core.log;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Generic simple {@link ILogger} implementation.
 */
public class Logger implements ILogger {

  /**
   * Levels are ordered integers, and a call passes when the global level is at or below the call's
   * level; with logLevel INFO (4), v and d return early because 4 > 2 and 4 > 3.
   */
  @SuppressWarnings("unused") public static final int VERBOSE = 2;
  @SuppressWarnings("unused") public static final int DEBUG = 3;
  @SuppressWarnings("unused") public static final int INFO = 4;
  @SuppressWarnings("unused") public static final int WARN = 5;
  @SuppressWarnings("unused") public static final int ERROR = 6;
  @SuppressWarnings("unused") public static final int ASSERT = 7;

  /**
   * Every decodeString call reads this table, both for its arguments and for its runs of
   * differences, so changing one entry can change several decoded strings.
   */
  private static final byte[] encodedTable = new byte[]{33, -40, -127, 71, -78, 57, 21, -78, -35, 8, 0, 2, -13, -51,
      21, -2, -11, -4, 11, -6, 1, 78, -73, -5, 78, -44, -35, 8, 0, 2, -13, -44, -3, 13, 69, -53, -31, 11, -3, -7, -35,
      8, 0, 2, -13, 68, -57, 2, -15, 49, -30, -11, 0, 3, -5, 7, 36, -41, 11, -18, 0, 75, -1, 9, -13, 13, -71, -8, -5,
      84, -83, 11, -7, -3, -2, 84, -83, -1, 19, -2, -8, -9, 2, 17, -2, -2, -13, 10, -14, 3, 6, 5, 54, -71, 1, 11, -3,
      -78, 57, -27, -25, 3, -3, -1, -8, 9, 43, -41, 11, -18, 0, -30, -13, 0, -1, -5, 84, -76, -3, 14, -3, 68, -44, -35,
      8, -12, 83, -26, -30, -35, 8, -13, 13};
  /**
   * Used only inside the offset arguments of the recovery-branch decodeString calls in
   * buildLogPrefix.
   */
  private static int seedValue = 72;

  /**
   * Null means getTag falls back to defaultTag on each call, so a later setGlobalDefaultTag also
   * reaches instances without their own tag.
   */
  private String tag = null;
  /**
   * Static initializers run in textual order, and encodedTable is declared above, so the table is
   * filled before this decode runs.
   */
  private static String defaultTag = decodeString(encodedTable[63], 102, (byte) -encodedTable[8]);
  private static int logLevel = VERBOSE;
  private static boolean enable = true;

  /**
   * Stays null when the class lookup fails or no method matches; error then gets a
   * NullPointerException from invoke, which its catch reports.
   */
  @SuppressWarnings("PrivateStaticFinalLoggerVariable")
  private static Method errorLogMethod;
  @SuppressWarnings("PrivateStaticFinalLoggerVariable")
  private static Method userLogMethod;

  // Resolves the error and user log methods reflectively from an optional host class.
  static {
    int i = 0;
    try {
      // The class name joins two decoded pieces, and if Class.forName fails both methods stay
      // null.
      Class<?> clazz = Class.forName(decodeString(encodedTable[18], (short) (encodedTable[18] | 0x24), (byte) 65)
          + decodeString(encodedTable[53], encodedTable[91], encodedTable[119]));
      Method[] methods = clazz.getMethods();
      int numMethods = methods.length;
      // Only the (tag, message, throwable) overloads match, the form error and user invoke.
      while (i < numMethods) {
        Method method = methods[i];
        if (method.getParameterTypes().length != 3) {
          // another overload
        } else if (decodeString(encodedTable[10], encodedTable[11], encodedTable[34]).equals(method.getName())) {
          // If several three-parameter overloads share the name, the last one in getMethods order
          // wins, and the JDK leaves that order unspecified.
          errorLogMethod = method;
        } else if (decodeString(encodedTable[10], encodedTable[11], (byte) -encodedTable[22])
            .equals(method.getName())) {
          userLogMethod = method;
        }
        i++;
      }
    } catch (Throwable e) {
      // Catching Throwable keeps a failed lookup from breaking class initialization, so Logger
      // still loads without the host class.
      CaughtExceptionManager.handleException(e);
      decodeString(encodedTable[91], (short) (encodedTable[91] | 0x78), (byte) -encodedTable[25]);
      decodeString(encodedTable[83], (short) (encodedTable[83] + 5), (byte) -encodedTable[8]);
      e.getMessage();
    }
  }

  /** Creates {@link Logger} that uses the global default tag. */
  public Logger() {
  }

  /**
   * A null tag behaves like the no-argument constructor.
   */
  public Logger(String tag) {
    this.tag = tag;
  }

  /** Set global default tag. */
  @SuppressWarnings("unused")
  public static void setGlobalDefaultTag(String tag) {
    defaultTag = tag;
  }

  /** Set the default tag for current logger instance. */
  @Override
  public void setTag(String tag) {
    this.tag = tag;
  }

  private String getTag() {
    return tag != null ? tag : defaultTag;
  }

  /** Set the global log level; values outside VERBOSE..ASSERT are ignored. */
  public static void setLevel(int level) {
    // Out-of-range values leave the level unchanged; setLevel(1) and setLevel(8) are both ignored.
    if (VERBOSE > level || level > ASSERT) {
      return;
    }
    logLevel = level;
  }

  /** @return current log level */
  @Override public int currentLevel() {
    return logLevel;
  }

  // The prefix and separator are built here but not written anywhere.
  @Override public void v(String message, String... args) {
    if (!enable) {
      return;
    }
    // Passes only when logLevel is VERBOSE, since 2 is the lowest level setLevel accepts.
    if (logLevel > VERBOSE) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void d(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > DEBUG) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void i(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > INFO) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void w(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > WARN) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void e(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > ERROR) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void e(Throwable throwable, String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > ERROR) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void s(String message, String... args) {
    if (!enable) {
      return;
    }
    // setLevel caps logLevel at ASSERT, so this test is never true, and s, x, error and user pass
    // whenever enable is set.
    if (logLevel > ASSERT) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  @Override public void x(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > ASSERT) {
      return;
    }
    buildLogPrefix();
    decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10]);
  }

  /** Forwards a formatted message to the reflectively resolved error log method. */
  @Override public void error(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > ASSERT) {
      return;
    }
    // Formatting runs before the try, so a malformed format string throws out of this method
    // instead of being reported.
    message = buildLogPrefix() + decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10])
        + String.format(Locale.US, message, args);
    try {
      // The null receiver requires a static target, and the null third argument fills the
      // throwable slot. A missing method, an access failure, or an exception from the target
      // wrapped by invoke is reported here, not rethrown.
      errorLogMethod.invoke(null, getTag(), message, null);
    } catch (Throwable e) {
      CaughtExceptionManager.handleException(e);
      e.getMessage();
    }
  }

  /** Forwards a formatted message to the reflectively resolved user log method. */
  @Override public void user(String message, String... args) {
    if (!enable) {
      return;
    }
    if (logLevel > ASSERT) {
      return;
    }
    message = buildLogPrefix() + decodeString(encodedTable[11], (short) encodedTable[11], encodedTable[10])
        + String.format(Locale.US, message, args);
    try {
      // Same delivery as error, through the user method; it fails the same way when that method
      // was not found.
      userLogMethod.invoke(null, getTag(), message, null);
    } catch (Throwable e) {
      CaughtExceptionManager.handleException(e);
      e.getMessage();
    }
  }

  @Override public String getLogLine() {
      StringBuilder stringBuilder;
      try {
          StackTraceElement[] stackTrace = Thread.currentThread()
                  .getStackTrace();
          // Index 4 counts from the top of the trace, so it assumes a fixed call depth between the
          // logging site and this method; a shorter trace throws ArrayIndexOutOfBoundsException,
          // which is caught below and yields an empty string.
          String file = stackTrace[4].getFileName();
          int line = stackTrace[4].getLineNumber();
          stringBuilder = new StringBuilder()
                  .append(decodeString(encodedTable[10], (short) encodedTable[11], encodedTable[9]))
                  .append(file)
                  .append(decodeString(encodedTable[10], (short) encodedTable[10], (byte) -encodedTable[127]))
                  .append(line)
                  .append(decodeString(encodedTable[10], (short) encodedTable[11], encodedTable[63]));
          return stringBuilder.toString();
      } catch (Exception e) {
          CaughtExceptionManager.handleException(e);
          e.getMessage();
          return "";
      }
  }

  /**
   * With at least five frames it formats the thread name and the class of frame 4; otherwise it
   * uses a one-argument format with only the thread name.
   */
  private static String buildLogPrefix() {
      String name = Thread.currentThread().getName();
      StackTraceElement[] stackTrace;
      try {
          stackTrace = Thread.currentThread().getStackTrace();
          // This check guards the stackTrace[4] read below.
          if (stackTrace.length < 5) {
              // The short trace is reported with the current stack text and is not thrown.
              Exception shortStackError = new Exception(Utility.getCurrentStacktrace(Thread.currentThread()));
              CaughtExceptionManager.handleException(shortStackError);
              decodeString((byte) 46, (short) (seedValue | 0x15), (byte) -encodedTable[25]);
              // The explicit Object array is passed straight through as the format arguments.
              return String.format(Locale.ENGLISH,
                      decodeString(encodedTable[119], (short) encodedTable[56], encodedTable[91]), new Object[]{name});
          }
      } catch (Exception e) {
          CaughtExceptionManager.handleException(e);
          decodeString((byte) -encodedTable[59], (short) (seedValue | 0x30), (byte) (encodedTable[56] + 1));
          return String.format(Locale.ENGLISH,
                  decodeString(encodedTable[119], (short) encodedTable[56], encodedTable[91]), new Object[]{name});
      }
      try {
          String className = stackTrace[4].getClassName();
          return String.format(Locale.ENGLISH, decodeString((byte) -encodedTable[17], 129, encodedTable[91]),
                  name, className);
      } catch (Exception e) {
          CaughtExceptionManager.handleException(e);
          decodeString((byte) -encodedTable[59], (short) (seedValue | 0x30), (byte) (encodedTable[56] + 1));
          return String.format(Locale.ENGLISH,
                  decodeString(encodedTable[119], (short) encodedTable[56], encodedTable[91]), new Object[]{name});
      }
  }

  // Builds lastIndex + 1 bytes starting at start + 32, subtracting successive table entries from offset 133 - offset.
  private static String decodeString(byte lastIndex, int offset, byte start) {
      // The table entries are read as differences; for example, with lastIndex 2, start 40 and
      // entries -1 and -2, the bytes are 72, 73 and 75. A negative lastIndex throws, and every
      // index from 133 - offset over lastIndex entries must stay inside the table.
      byte[] shared = encodedTable;
      byte[] bArr = new byte[lastIndex + 1];
      int last = bArr.length - 1;
      int tableIndex = 133 - offset;
      int value = start + 32;
      int position = 0;
      while (true) {
          bArr[position] = (byte) value;
          if (position == last) {
              // The high byte of 0 maps each byte to a char from 0 to 255, so negative bytes
              // become 128 to 255. intern makes repeated decodes return one shared instance.
              return new String(bArr, 0).intern();
          }
          position++;
          // value is an int, and the cast on the store keeps its low eight bits, so running sums
          // wrap around.
          value += -shared[tableIndex];
          tableIndex++;
      }
  }
}
