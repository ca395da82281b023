package Common.Enums;

/**
 * Types of log lines, switched on by name in the AtolaLogTypes system property
 */
public enum AtolaLogType {
    Hashes
}
