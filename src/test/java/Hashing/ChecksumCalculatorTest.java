/*
 * Tests a single-type ChecksumCalculator directly: byte-array and copy-buffer updates, reading
 * checksums mid-stream, Reset, returning buffers to the pool, logging and argument checks.
 * Expected values come from the JDK digests in Expected, and each calculator that hashes is
 * started first and stopped at the end.
 */
package Hashing;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChecksumCalculatorTest {

    @Test
    void HashesByteArraysAndResets() throws Exception {
        byte[] first = Expected.Data(1500, 11), second = Expected.Data(777, 12);
        ChecksumCalculator calculator = new ChecksumCalculator(20, HashType.htSHA256);
        calculator.start();
        // Only the first 1000 bytes are hashed
        calculator.Update(first, 1000);
        byte[] hashed = Arrays.copyOf(first, 1000);
        // Reading the checksum here must not end the hash, since the next assertion expects both
        // parts hashed in order.
        assertEquals(Expected.Checksum(HashType.htSHA256, hashed), calculator.GetChecksum());
        calculator.Update(second, second.length);
        assertEquals(Expected.Checksum(HashType.htSHA256, hashed, second), calculator.GetChecksum());
        // After Reset only the data updated afterwards counts.
        calculator.Reset();
        calculator.Update(second, second.length);
        assertEquals(Expected.Checksum(HashType.htSHA256, second), calculator.GetChecksum());
        // SHA-256 gives 256 bits, which is 32 bytes.
        assertEquals(32, calculator.DigestSize());
        calculator.Stop();
    }

    @Test
    void FreesCopyBufferOnlyWithAutoFree() {
        // Larger than any buffer other tests free, so Allocate can only hand out this one
        int size = 3 * 1024 * 1024;
        CopyBuffer copyBuffer = CopyBufferManager.Instance().Allocate(size);
        ChecksumCalculator calculator = new ChecksumCalculator(21, HashType.htMD5);
        calculator.start();
        calculator.Update(copyBuffer, 512, 0);
        // The wait lets the pass finish, so that, as the assertion expects, the buffer is back in
        // the pool before Allocate looks for it.
        calculator.WaitForHashCalculation();
        // Allocate also takes the buffer out of the pool again, so at the second check only the
        // calculator could have put it back.
        assertSame(copyBuffer, CopyBufferManager.Instance().Allocate(size));

        // With auto free off the buffer must stay out of the pool, so Allocate has to build a new
        // one.
        calculator.SetFreeCopyBufferAfterCalculation(false);
        calculator.Update(copyBuffer, 512, 1);
        calculator.WaitForHashCalculation();
        assertNotSame(copyBuffer, CopyBufferManager.Instance().Allocate(size));
        calculator.Stop();
    }

    /**
     * Runs the calculator steps with standard error captured and returns what was written
     */
    private static String CaptureErrors(String logTypes, Runnable steps) {
        PrintStream error = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // AtolaLogger reads this property on every call, so the change applies at once; the
        // finally block restores standard error and clears the property even if the steps throw.
        System.setProperty("AtolaLogTypes", logTypes);
        System.setErr(new PrintStream(captured, true));
        try {
            steps.run();
        } finally {
            System.setErr(error);
            System.clearProperty("AtolaLogTypes");
        }
        return captured.toString();
    }

    @Test
    void LogsHashesOnlyWhenNamedAndErrorsAlways() throws Exception {
        byte[] first = Expected.Data(600, 13), second = Expected.Data(300, 14);
        String firstChecksum = Expected.Checksum(HashType.htSHA1, first);
        String bothChecksum = Expected.Checksum(HashType.htSHA1, first, second);
        ChecksumCalculator calculator = new ChecksumCalculator(22, HashType.htSHA1);
        calculator.start();
        String[] checksum = new String[1];
        // The property splits into two names and Hashes is one of them, so hash lines are on; the
        // two [UPD] assertions expect a checksum logged after each update.
        String log = CaptureErrors("Other,Hashes", () -> {
            calculator.Update(first, first.length);
            calculator.Update(second, second.length);
            // GetState is called only for its log line.
            calculator.GetState();
            checksum[0] = calculator.GetChecksum();
        });
        assertEquals(bothChecksum, checksum[0]);
        assertTrue(log.lines().anyMatch(line -> line.contains("[UPD]") && line.endsWith(firstChecksum)), log);
        assertTrue(log.lines().anyMatch(line -> line.contains("[UPD]") && line.endsWith(bothChecksum)), log);
        assertTrue(log.lines().anyMatch(line -> line.contains("GetState")), log);
        assertTrue(log.lines().anyMatch(line -> line.contains("GetChecksum") && line.endsWith(bothChecksum)), log);

        CopyBuffer small = new CopyBuffer(16);
        // An empty property names no type, so no Hashes lines are expected, while the oversized
        // update must still write an ERROR line.
        log = CaptureErrors("", () -> {
            calculator.Update(first, first.length);
            calculator.GetChecksum();
            // An update larger than its buffer
            calculator.Update(small, 32, 0);
            calculator.WaitForHashCalculation();
        });
        assertTrue(log.lines().noneMatch(line -> line.startsWith("Hashes")), log);
        assertTrue(log.lines().anyMatch(line -> line.startsWith("ERROR")), log);
        calculator.Stop();
    }

    @Test
    void ArgumentChecksThrow() {
        // The calculator is never started here: null arguments must be rejected by the calls
        // themselves.
        assertThrows(IllegalArgumentException.class, () -> new ChecksumCalculator(23, null));
        ChecksumCalculator calculator = new ChecksumCalculator(23, HashType.htMD5);
        assertThrows(IllegalArgumentException.class, () -> calculator.Update(null, 1));
        assertThrows(IllegalArgumentException.class, () -> calculator.Update(null, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> calculator.SetState(null));
    }
}
