package Common.Buffers;

import java.util.ArrayList;

/**
 * The program's pool of copy buffers; freed buffers are handed out again
 */
public final class CopyBufferManager {

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayList<CopyBuffer> __FreeBuffers = new ArrayList<>();

    /**
     * Gets the only instance
     */
    public static CopyBufferManager Instance() {
        return __Instance;
    }

    /**
     * Hands out a freed buffer of at least the specified size, or a new one
     *
     * @param size Least size of the buffer
     */
    public synchronized CopyBuffer Allocate(int size) {
        for (CopyBuffer buffer : __FreeBuffers)
            if (buffer.Size() >= size) {
                __FreeBuffers.remove(buffer);
                return buffer;
            }
        return new CopyBuffer(size);
    }

    /**
     * Takes the buffer back for reuse
     */
    public synchronized void Free(CopyBuffer buffer) {
        __FreeBuffers.add(buffer);
    }
}
