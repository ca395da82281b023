package Common;

import Common.Enums.AtolaLogType;

import java.util.Arrays;

/**
 * Writes log lines to standard error
 */
public final class AtolaLogger {

    /**
     * Is the specified log type named in the AtolaLogTypes system property (comma-separated
     * names)
     */
    public static boolean IsLoggingNow(AtolaLogType type) {
        return Arrays.asList(System.getProperty("AtolaLogTypes", "").split(",")).contains(type.name());
    }

    /**
     * Writes a formatted line while the specified log type is on
     */
    public static void Write(AtolaLogType type, String format, Object... args) {
        if (IsLoggingNow(type))
            System.err.println(type + " " + String.format(format, args));
    }

    /**
     * Writes an error, whatever log types are on
     */
    public static void WriteError(Throwable ex, AtolaLogType type) {
        System.err.println("ERROR " + type + " " + ex);
    }

    /**
     * Writes a warning, whatever log types are on
     */
    public static void WriteWarning(String message) {
        System.err.println("WARNING " + message);
    }
}
