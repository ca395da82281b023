package Hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Random;

/**
 * Test data and the standard digests of the JDK to check checksums against
 */
public final class Expected {

    private static final String[] ALGORITHMS = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-256"};

    /**
     * Standard digest of the parts, one after another, as lowercase hex
     */
    public static String Checksum(HashType type, byte[]... parts) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHMS[type.ordinal()]);
        for (byte[] part : parts)
            digest.update(part);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Pseudo-random bytes, the same for the same seed
     */
    public static byte[] Data(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }
}
