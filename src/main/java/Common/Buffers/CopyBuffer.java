package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * Direct buffer of a fixed size for the copied data of disk sectors
 */
public final class CopyBuffer {

    private final ByteBuffer __Buffer;

    /**
     * Allocates a direct buffer of the specified size
     */
    public CopyBuffer(int size) {
        __Buffer = ByteBuffer.allocateDirect(size);
    }

    /**
     * Gets the data buffer
     */
    public ByteBuffer Buffer() {
        return __Buffer;
    }

    /**
     * Gets the size of the data buffer
     */
    public int Size() {
        return __Buffer.capacity();
    }
}
