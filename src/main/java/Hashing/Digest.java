/*
 * Digest wraps a native hash object chosen by an index, passing updates, state snapshots and final
 * results to the Native class, and it runs every native call for an instance under one lock.
 * Byte-array updates are first copied into a reusable direct buffer, while ByteBuffer updates go
 * straight to the native side. A state can be captured and later resumed, and GetFinalDigest
 * relies on this to read a result and then carry on from the same point.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Wrapper over all hash classes
 */
public class Digest {

    /**
     * Extra bytes added to the digest size to get the state size for every type except SHA3-256;
     * for example, SHA-1 gives 20 + 16 = 36.
     */
    public static final int ADDITIONAL_STATE_BYTES = 16;
    /**
     * SHA3-256 uses this fixed state size instead of one derived from DigestSize().
     */
    private static final int SHA3_STATE_SIZE = 204;

    private HashType __Type;
    private int __HashObjectIndex;
    /**
     * Reused by each byte-array update; a put longer than its 2 MiB capacity throws
     * BufferOverflowException.
     */
    private ByteBuffer __UpdateBuffer;

    private final Object __Lock = new Object();

    /**
     * Always uses native object 0.
     */
    public Digest(HashType type) {
        this(0, type);
    }

    public Digest(int hashObjectIndex, HashType type) {
        if (hashObjectIndex < 0)
            throw new IllegalArgumentException("hashObjectIndex");
        if (type == null)
            throw new IllegalArgumentException("type");
        __HashObjectIndex = hashObjectIndex;
        __Type = type;
        // The 2 MiB direct buffer that Update(byte[], int) copies into.
        __UpdateBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        // Creates the native object, so a newly built Digest is ready to take updates.
        Reset();
    }

    private int TypeAsInt() {
        // The native side gets the enum ordinal, so changing the order of HashType constants
        // changes the value that is sent.
        return __Type.ordinal();
    }

    private int GetStateSize() {
        int size;
        // For example, SHA-256 gives 32 + 16 = 48 bytes, while SHA3-256 always gives 204.
        if (__Type == HashType.htSHA3_256)
            size = SHA3_STATE_SIZE;
        else
            size = DigestSize() + ADDITIONAL_STATE_BYTES;
        return size;
    }

    void Update(byte[] currentBytes, int currentSize) {
        synchronized (__Lock) {
            if (currentBytes == null)
                throw new IllegalArgumentException("currentBytes");
            // Each call writes from the start of the buffer, so data left over from an earlier
            // call is overwritten rather than appended.
            __UpdateBuffer.position(0);
            __UpdateBuffer.put(currentBytes, 0, currentSize);
            Native.Update(__HashObjectIndex, __UpdateBuffer, currentSize);
        }
    }

    void UpdateByteBuffer(ByteBuffer byteBuffer, int currentSize) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        synchronized (__Lock) {
            // Both checks only log a warning, and currentSize is still passed to the native
            // update.
            if (byteBuffer.capacity() < currentSize)
                AtolaLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < currentSize    " +
                        byteBuffer.capacity() + " < " + currentSize);
            if (!byteBuffer.isDirect())
                AtolaLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");
            Native.Update(__HashObjectIndex, byteBuffer, currentSize);
        }
    }

    /**
     * Update this digest with specified digest state
     *
     * @param state State info
     */
    void Resume(DigestState state) {
        synchronized (__Lock) {
            byte[] byteData = state.Bytes();
            if (byteData.length < state.BytesCount())
                AtolaLogger.WriteWarning("Resume: byteData.length < state.BytesCount()    " +
                        byteData.length + " < " + state.BytesCount());
            // The long byte count is narrowed to int for the native call.
            Native.Resume(__HashObjectIndex, TypeAsInt(), byteData, (int) state.BytesCount());
        }
    }

    /**
     * Size of current digest
     */
    int DigestSize() {
        switch (__Type) {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
                return 32;
            case htSHA256:
                return 32;
            case htSHA384:
                return 64;
            case htSHA512:
                return 64;
            case htSHA3_256:
                return 32;
            default:
                throw new UnsupportedOperationException(__Type.toString());
        }
    }

    /**
     * Gets current state of this digest
     */
    DigestState GetState() {
        int size = GetStateSize();
        byte[] byteState = GetStateArray(size);
        return new DigestState(__Type, byteState, size);
    }

    /**
     * Gets current digest state bytes array
     */
    byte[] GetStateArray(int size) {
        synchronized (__Lock) {
            return Native.GetState(__HashObjectIndex, TypeAsInt(), size);
        }
    }

    /**
     * Gets current digest result
     */
    String GetFinalDigest() {
        synchronized (__Lock) {
            // The lock is reentrant, so calling GetState and Resume inside it is allowed; the
            // state saved before finalizing is restored afterwards.
            DigestState stateBeforeFinalDigest = GetState();
            byte[] finalDigest = Native.GetFinalResult(__HashObjectIndex);
            Resume(stateBeforeFinalDigest);
            return Helper.ConvertBytesToHexString(finalDigest);
        }
    }

    /**
     * Reset and prepares this digest for calculation
     */
    final void Reset() {
        synchronized (__Lock) {
            if (__UpdateBuffer != null)
                __UpdateBuffer.clear();
            Native.Create(__HashObjectIndex, TypeAsInt());
        }
    }
}
