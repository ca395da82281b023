/*
 * Hashes one file with the hash types named on the command line, then prints each checksum and the
 * engine's last calculated sector. Each pass waits for the engine's previous update, refills one
 * pooled buffer from the file, adds its sector count and hands it to the engine with the
 * zero-based index of the last sector so far. An empty read ends the loop.
 */
package Examples;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Hashing.HashEngine;
import Hashing.HashType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.EnumSet;

/**
 * Prints the checksums of a file: HashFile FILE TYPE...
 */
public final class HashFile {

    private static final int SECTOR_SIZE = 512;
    /**
     * A chunk is 2048 sectors of 512 bytes, which is 1,048,576 bytes.
     */
    private static final int CHUNK_SIZE = 2048 * SECTOR_SIZE;

    /**
     * Hashes the file in chunks of whole sectors and prints the checksums and the last sector
     *
     * @param args FILE TYPE...
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: HashFile FILE TYPE... (types: " + EnumSet.allOf(HashType.class) + ")");
            System.exit(1);
        }
        EnumSet<HashType> types = EnumSet.noneOf(HashType.class);
        // Duplicate names collapse in the set, output follows enum order, and an unknown name
        // makes valueOf throw.
        for (int i = 1; i < args.length; i++)
            types.add(HashType.valueOf(args[i]));

        HashEngine engine = new HashEngine(types);
        CopyBuffer copyBuffer = CopyBufferManager.Instance().Allocate(CHUNK_SIZE);
        ByteBuffer buffer = copyBuffer.Buffer();
        long sectors = 0;
        engine.Start();
        try (FileChannel file = FileChannel.open(Path.of(args[0]))) {
            while (true) {
                engine.WaitForCalculation();
                // The pool may hand out a larger freed buffer, so the limit keeps every chunk at
                // CHUNK_SIZE.
                buffer.clear().limit(CHUNK_SIZE);
                // reads until the chunk is full or the file ends
                while (buffer.hasRemaining() && file.read(buffer) >= 0) {
                }
                int size = buffer.position();
                if (size == 0)
                    break;
                // A short last chunk rounds up to whole sectors: 1,049,576 bytes give 2048
                // sectors, then 2 more, so the last index passed is 2049.
                sectors += (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
                engine.Update(copyBuffer, size, sectors - 1);
            }
            for (HashType type : types)
                System.out.println(type + " " + engine.GetChecksum(type));
            System.out.println("Last calculated sector: " + engine.GetLastCalculatedSector());
        } finally {
            engine.Stop();
            CopyBufferManager.Instance().Free(copyBuffer);
        }
    }
}
