/*
 * Stand-in for the program's native hash library, which cannot be had here: it keeps the hash
 * objects that Digest addresses by index and does the hashing in Java on BouncyCastle's digests.
 */
package Hashing;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hash objects by index, each used by one calculator thread at a time
 */
final class Native {

    private static final ConcurrentHashMap<Integer, ExtendedDigest> __Objects = new ConcurrentHashMap<>();

    /**
     * Creates the digest of the type code (HashType ordinal), fresh or from its encoded state
     */
    private static ExtendedDigest NewDigest(int type, byte[] state) {
        switch (HashType.values()[type]) {
            case htMD5:
                return state == null ? new MD5Digest() : new MD5Digest(state);
            case htSHA1:
                return state == null ? new SHA1Digest() : new SHA1Digest(state);
            case htSHA224:
                return state == null ? new SHA224Digest() : new SHA224Digest(state);
            case htSHA256:
                return state == null ? new SHA256Digest() : new SHA256Digest(state);
            case htSHA384:
                return state == null ? new SHA384Digest() : new SHA384Digest(state);
            case htSHA512:
                return state == null ? new SHA512Digest() : new SHA512Digest(state);
            default:
                return state == null ? new SHA3Digest(256) : new SHA3Digest(state);
        }
    }

    /**
     * (Re)creates the hash object at the index for the type code
     */
    static void Create(int index, int type) {
        __Objects.put(index, NewDigest(type, null));
    }

    /**
     * Hashes size bytes from the buffer start, whatever its position
     */
    static void Update(int index, ByteBuffer buffer, int size) {
        byte[] bytes = new byte[size];
        buffer.get(0, bytes);
        __Objects.get(index).update(bytes, 0, size);
    }

    /**
     * Gets the encoded state of the hash object; it is never shorter than size
     */
    static byte[] GetState(int index, int type, int size) {
        return ((EncodableDigest) __Objects.get(index)).getEncodedState();
    }

    /**
     * Replaces the hash object at the index by one resumed from its encoded state
     */
    static void Resume(int index, int type, byte[] state, int count) {
        __Objects.put(index, NewDigest(type, state));
    }

    /**
     * Ends the hash and returns its standard digest; the object must be resumed or created again
     */
    static byte[] GetFinalResult(int index) {
        ExtendedDigest digest = __Objects.get(index);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
