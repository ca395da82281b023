package Hashing;

import Common.Helper;

import com.google.common.base.Preconditions;

/**
 * Represents state of hash digest calculator
 */
public final class DigestState {

    /**
     * Stored by reference: Bytes() exposes this array, GetState() returns a copy.
     */
    private final byte[] __Bytes;
    /**
     * Number of meaningful state bytes; Digest passes the state size here, and Resume only warns
     * if the array is shorter.
     */
    private long __BytesCount;
    private final HashType __Type;

    public DigestState(HashType type, byte[] bytes, long bytesCount) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(bytes);
        __Bytes = bytes;
        __BytesCount = bytesCount;
        __Type = type;
    }

    public long BytesCount() {
        return __BytesCount;
    }

    public byte[] Bytes() {
        return __Bytes;
    }

    /**
     * Gets Hash Type for this DigestState
     *
     * @return Hash Type for this DigestState
     */
    public HashType Type() {
        return __Type;
    }

    /**
     * Gets copy of internal array
     *
     * @return Copy of internal array
     */
    public byte[] GetState() {
        byte[] result = new byte[__Bytes.length];
        System.arraycopy(__Bytes, 0, result, 0, __Bytes.length);
        return result;
    }

    @Override
    public String toString() {
        return Helper.ConvertBytesToHexString(__Bytes);
    }
}
