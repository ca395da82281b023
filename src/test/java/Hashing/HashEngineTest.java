/*
 * Tests HashEngine with every hash type at once against the JDK digests in Expected. The tests
 * cover chunked hashing and last-sector tracking, resuming from saved states in a new engine or
 * calculator, rolling back the last update, ending the calculator threads with Stop, and argument
 * checks.
 */
package Hashing;

import Common.Buffers.CopyBuffer;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HashEngineTest {

    private static final EnumSet<HashType> ALL_TYPES = EnumSet.allOf(HashType.class);

    /**
     * Waits for the previous update, then fills the buffer with data and hashes it
     */
    private static void Feed(HashEngine engine, CopyBuffer copyBuffer, byte[] data, long endLba) {
        // The wait comes first because one buffer is refilled in place; clear resets the position
        // so put writes from the start.
        engine.WaitForCalculation();
        copyBuffer.Buffer().clear();
        copyBuffer.Buffer().put(data);
        engine.Update(copyBuffer, data.length, endLba);
    }

    /**
     * Compares every type with the JDK digest of the parts in order, naming the type on failure.
     */
    private static void AssertChecksums(HashEngine engine, byte[]... parts) throws Exception {
        for (HashType type : ALL_TYPES)
            assertEquals(Expected.Checksum(type, parts), engine.GetChecksum(type), type.toString());
    }

    @Test
    void HashesChunksWithAllTypesInParallel() throws Exception {
        byte[] first = Expected.Data(65536, 1), second = Expected.Data(65536, 2), last = Expected.Data(1000, 3);
        HashEngine engine = new HashEngine(ALL_TYPES);
        CopyBuffer copyBuffer = new CopyBuffer(65536);
        engine.Start();
        // 65536 bytes are 128 sectors, so the chunks end at sectors 127 and 255; the 1000-byte
        // tail adds 2 more, ending at 257.
        Feed(engine, copyBuffer, first, 127);
        Feed(engine, copyBuffer, second, 255);
        Feed(engine, copyBuffer, last, 257);
        AssertChecksums(engine, first, second, last);
        assertEquals(257, engine.GetLastCalculatedSector());
        engine.Stop();
    }

    @Test
    void SavedStatesResumeInNewEngineAndCalculator() throws Exception {
        // 1000 bytes end inside a hash block of every type
        byte[] first = Expected.Data(1000, 4), rest = Expected.Data(3000, 5);
        CopyBuffer copyBuffer = new CopyBuffer(4096);
        HashEngine engine = new HashEngine(ALL_TYPES);
        engine.Start();
        Feed(engine, copyBuffer, first, 1);
        DigestState[] states = engine.GetStates();
        engine.Stop();

        // The first pass reuses the saved objects; the second rebuilds each one from its type,
        // state bytes and byte count, so those three values must be enough to resume.
        for (boolean rebuilt : new boolean[]{false, true}) {
            HashEngine resumed = new HashEngine(ALL_TYPES);
            resumed.Start();
            for (DigestState state : states)
                resumed.SetState(state.Type(), rebuilt
                        ? new DigestState(state.Type(), state.GetState(), state.BytesCount()) : state);
            // 1000 plus 3000 bytes round up to 8 sectors, so the last one is 7.
            Feed(resumed, copyBuffer, rest, 7);
            AssertChecksums(resumed, first, rest);
            resumed.Stop();
        }

        // The same resume path, on a single ChecksumCalculator.
        ChecksumCalculator calculator = new ChecksumCalculator(10, HashType.htSHA3_256);
        calculator.start();
        calculator.Update(first, first.length);
        DigestState state = calculator.GetState();
        calculator.Stop();
        ChecksumCalculator resumedCalculator = new ChecksumCalculator(11, HashType.htSHA3_256);
        resumedCalculator.start();
        resumedCalculator.SetState(state);
        resumedCalculator.Update(rest, rest.length);
        assertEquals(Expected.Checksum(HashType.htSHA3_256, first, rest), resumedCalculator.GetChecksum());
        resumedCalculator.Stop();
    }

    @Test
    void RollbackUndoesLastUpdate() throws Exception {
        byte[] first = Expected.Data(1500, 6), undone = Expected.Data(2048, 7), other = Expected.Data(700, 8);
        HashEngine engine = new HashEngine(ALL_TYPES);
        CopyBuffer copyBuffer = new CopyBuffer(4096);
        engine.Start();
        Feed(engine, copyBuffer, first, 2);
        Feed(engine, copyBuffer, undone, 6);
        // Rollback must restore the checksums and last sector from before the 2048-byte update;
        // 1500 bytes end at sector 2.
        engine.RollbackState();
        AssertChecksums(engine, first);
        assertEquals(2, engine.GetLastCalculatedSector());
        // The next 700 bytes take sectors 3 and 4 and are hashed right after the first part.
        Feed(engine, copyBuffer, other, 4);
        AssertChecksums(engine, first, other);
        engine.Stop();
    }

    @Test
    void StopEndsCalculatorThreadsAfterRunningPass() throws Exception {
        byte[] data = Expected.Data(2 * 1024 * 1024, 9);
        HashEngine engine = new HashEngine(ALL_TYPES);
        CopyBuffer copyBuffer = new CopyBuffer(data.length);
        // The threads that appear after Start are taken as the calculators, one per hash type.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        engine.Start();
        Set<Thread> calculators = new HashSet<>(Thread.getAllStackTraces().keySet());
        calculators.removeAll(before);
        assertEquals(ALL_TYPES.size(), calculators.size());
        Feed(engine, copyBuffer, data, 4095);
        // Stop comes while the 4096-sector pass may still run; every thread must end within 5
        // seconds and the checksums must cover all the data.
        engine.Stop();
        for (Thread thread : calculators) {
            thread.join(5000);
            assertFalse(thread.isAlive(), thread.getName());
        }
        AssertChecksums(engine, data);
    }

    @Test
    void ArgumentChecksThrow() {
        // An empty type set, a zero size, a size past the 512-byte buffer and a type the engine
        // lacks must all be rejected, without Start.
        assertThrows(IllegalArgumentException.class, () -> new HashEngine(EnumSet.noneOf(HashType.class)));
        HashEngine engine = new HashEngine(EnumSet.of(HashType.htMD5));
        CopyBuffer copyBuffer = new CopyBuffer(512);
        assertThrows(IllegalArgumentException.class, () -> engine.Update(copyBuffer, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> engine.Update(copyBuffer, 513, 1));
        assertThrows(IllegalArgumentException.class, () -> engine.GetChecksum(HashType.htSHA1));
    }
}
