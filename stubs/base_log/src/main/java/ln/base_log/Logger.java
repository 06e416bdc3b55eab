package ln.base_log;

import java.io.PrintStream;
import java.time.Instant;

import ln.base_data.text.Text;

/**
 * Stand-in for Logger of the maker's base library ln.base_log: writes the level, the message and
 * any stack trace to standard error.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(Text message) {
        log("DEBUG", null, message, null);
    }

    public static void debug(String source, Text message, Throwable throwable) {
        log("DEBUG", source, message, throwable);
    }

    public static void warning(Text message) {
        log("WARNING", null, message, null);
    }

    public static void warning(Text message, Throwable throwable) {
        log("WARNING", null, message, throwable);
    }

    public static void fatal(Text message) {
        log("FATAL", null, message, null);
    }

    public static void fatal(Text message, Throwable throwable) {
        log("FATAL", null, message, throwable);
    }

    private static synchronized void log(String level, String source, Text message, Throwable throwable) {
        final PrintStream err = System.err;
        err.println(Instant.now() + " " + level + (source == null ? "" : " [" + source + "]") + " " + message);
        if (throwable != null) {
            throwable.printStackTrace(err);
        }
    }
}
