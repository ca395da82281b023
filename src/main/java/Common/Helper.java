package Common;

import java.util.HexFormat;

/**
 * Common helper methods
 */
public final class Helper {

    /**
     * Converts bytes to lowercase hex, two digits a byte, without separators
     *
     * @param bytes Bytes to convert
     * @return Hex string
     */
    public static String ConvertBytesToHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
