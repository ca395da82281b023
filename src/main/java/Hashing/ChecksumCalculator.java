package Hashing;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Performs asynchronous calculation of checksum for specified Copy Buffers
 */
public final class ChecksumCalculator
        extends Thread {

    /**
     * Written by Stop() on another thread and read by the worker loop; volatile so the worker sees
     * it without holding a monitor.
     */
    private volatile boolean __Stopped;

    /**
     * Is calculating checksum now
     */
    private final AtomicBoolean __IsRunning = new AtomicBoolean(false);
    /**
     * Real calculator of hash
     */
    private Digest __Digest;
    /**
     * Buffer with bytes, which are currently being hashed
     */
    private byte[] __CurrentBytes;
    /**
     * Buffer with raw data, which is hashing now / need to hash now
     */
    private volatile CopyBuffer __CopyBuffer;
    /**
     * Size of current data
     */
    private volatile int __DataSize;
    /**
     * Wakes the worker thread when new data has been queued.
     */
    private final Object __UpdateMonitor = new Object();
    /**
     * Wakes callers blocked in WaitForHashCalculation() once the worker finishes a pass.
     */
    private final Object __CurrentCalculationMonitor = new Object();
    /**
     * Type of this Checksum calculators
     */
    private final HashType __Type;
    /**
     * Should free copy data after end of the next update operation or not
     */
    private boolean __FreeCopyBufferAfterUpdate;
    /**
     * LBA of current copy buffer, which is hashing now
     */
    private long __CurrentLba;

    /**
     * Create Checksum Calculator for specified hash type and specified hash object index
     *
     * @param hashObjectIndex Index of the native hash object used by this Checksum Calculator
     * @param hashType        Hash Type
     */
    public ChecksumCalculator(int hashObjectIndex,
                              HashType hashType) {
        this(hashObjectIndex, hashType, true);
    }

    /**
     * When autoFreeBufferAfterCalculation is true, the worker returns each CopyBuffer to
     * CopyBufferManager after hashing it; with false the caller owns the buffer.
     */
    public ChecksumCalculator(int hashObjectIndex,
                              HashType hashType, boolean autoFreeBufferAfterCalculation) {
        // super(...) must be the first statement, so the thread name is built before hashType is
        // checked.
        super("ChecksumCalculator " + hashObjectIndex + ": " + hashType);
        __FreeCopyBufferAfterUpdate = autoFreeBufferAfterCalculation;
        if (hashType == null)
            throw new IllegalArgumentException("hashType");
        __Type = hashType;
        __CurrentBytes = null;
        // hashObjectIndex selects the native hash object, so each live calculator needs its own
        // index.
        __Digest = new Digest(hashObjectIndex, __Type);
    }

    private void NotifyUpdateMonitor() {
        synchronized (__UpdateMonitor) {
            __UpdateMonitor.notify();
        }
    }

    private void Log(HashType type, long lba, String operationName,
                     String s) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s [LBA] %11s %11s | %s", operationName, lba, type, s);
    }

    private void Log(HashType type, String operationName, String s) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s %11s | %s", operationName, type, s);
    }

    private void Log(Throwable ex) {
        AtolaLogger.WriteError(ex, AtolaLogType.Hashes);
    }

    /**
     * Clears the inputs and the running flag under the monitor that waiters use, so no waiter
     * misses the change. Clearing __CopyBuffer also lets the next Update(CopyBuffer, ...) pass its
     * check.
     */
    private void NotifyCurrentCalculationMonitor() {
        synchronized (__CurrentCalculationMonitor) {
            __CopyBuffer = null;
            __CurrentBytes = null;
            __IsRunning.set(false);
            __CurrentCalculationMonitor.notifyAll();
        }
    }

    boolean Stopped() {
        return __Stopped;
    }

    /**
     * Waits for the current checksum calculation stopping
     */
    public void WaitForHashCalculation() {
        // On interruption the wait ends, the exception is logged and the method returns even if a
        // calculation is still running.
        try {
            // wait until the current calculation is finished
            synchronized (__CurrentCalculationMonitor) {
                while (__IsRunning.get())
                    __CurrentCalculationMonitor.wait();
            }
        } catch (InterruptedException ex) {
            Log(ex);
        }
    }

    /**
     * Gets current checksum state
     *
     * @return Digest State
     */
    public DigestState GetState() {
        // we need to wait calculation finish
        WaitForHashCalculation();
        // Waiting first makes the state include the last queued update.
        DigestState state = __Digest.GetState();
        Log(__Type, "GetState", state.toString());
        return state;
    }

    /**
     * Gets checksum for current data state
     *
     * @return checksum for current data state
     */
    public String GetChecksum() {
        // we need to wait calculation finish
        WaitForHashCalculation();
        // Does not end the hash: Digest restores its state after taking the result, so later
        // updates keep accumulating.
        String checksum = __Digest.GetFinalDigest();
        Log(__Type, "GetChecksum", checksum);
        return checksum;
    }

    /**
     * Gets type of this checksum calculator
     */
    public HashType GetHashtype() {
        return __Type;
    }

    /**
     * Gets current digest size
     *
     * @return digest size
     */
    public int DigestSize() {
        return __Digest.DigestSize();
    }

    /**
     * Read by the worker on its next pass without synchronization.
     */
    public void SetFreeCopyBufferAfterCalculation(boolean free) {
        __FreeCopyBufferAfterUpdate = free;
    }

    /**
     * Sets current state of this checksum calculator
     *
     * @param state State for checksum calculator
     */
    public void SetState(DigestState state) {
        if (state == null)
            throw new IllegalArgumentException("state");

        // we need to wait current calculation finish
        WaitForHashCalculation();
        __Digest.Resume(state);
    }

    /**
     * Resets current state of this checksum calculator
     */
    public void Reset() {
        // we need to wait calculation finish
        WaitForHashCalculation();
        __Digest.Reset();
    }

    /**
     * Appends specified data to current hash data
     *
     * @param bytes Data to append
     * @param size  Size of data to append
     */
    public void Update(byte[] bytes, int size) {
        // we need to wait calculation finish
        WaitForHashCalculation();
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        // The array is kept by reference, so the caller must not change it until the calculation
        // finishes.
        __CurrentBytes = bytes;
        __DataSize = size;
        // The flag is set before notifying, so a worker that was not yet waiting still sees work
        // when it checks the flag.
        __IsRunning.set(true);
        // data appended, notify thread to start calculation from now
        NotifyUpdateMonitor();
    }

    /**
     * We should ensure than __CopyBuffer wasn't changed during calculations
     */
    public void Update(CopyBuffer copyBuffer, int size, long lba) {
        // we need to wait calculation finish
        WaitForHashCalculation();
        if (copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");
        // After the wait __CopyBuffer is normally null; non-null means another caller queued a
        // buffer in between.
        if (__CopyBuffer != null)
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        // Fields are set under the monitor the worker waits on, so the worker sees all of them
        // together when it wakes.
        synchronized (__UpdateMonitor) {
            __CopyBuffer = copyBuffer;
            __DataSize = size;
            __CurrentLba = lba;
            __IsRunning.set(true);
            // data appended, notify thread calculation from now
            __UpdateMonitor.notify();
        }
    }

    /**
     * Stops calculation of current checksum.
     * Waits for end of current hash calculation.
     */
    public void Stop() {
        // we need to wait calculation finish
        WaitForHashCalculation();
        // Set only after the running pass ends, so a calculation is never cut off midway.
        __Stopped = true;
        // A pending buffer is freed here whatever the auto-free setting.
        if (__CopyBuffer != null)
            CopyBufferManager.Instance().Free(__CopyBuffer);
        NotifyCurrentCalculationMonitor();
        // Wakes the worker so it sees __Stopped and leaves run().
        NotifyUpdateMonitor();
    }

    /**
     * Checksum calculation cycle
     */
    @Override
    public void run() {
        try {
            // calculation cycle
            while (!__Stopped) {
                // waiting for checksum calculation command
                try {
                    // The flag is checked in a loop, so spurious wakeups are ignored. __Stopped is
                    // checked on both sides of wait() so a stop request always ends the thread.
                    synchronized (__UpdateMonitor) {
                        // monitor cycle
                        while (!__IsRunning.get()) {
                            if (__Stopped) return;
                            // if no something should be calculated
                            __UpdateMonitor.wait();
                            // notification for stopping was here
                            if (__Stopped) return;
                        }
                    }
                } catch (Throwable ex) {
                    // A failure while waiting is only logged; the loop goes on to the calculation
                    // step.
                    Log(ex);
                }

                try {
                    // calculate checksum for specified data
                    if (__CopyBuffer != null) {
                        __Digest.UpdateByteBuffer(__CopyBuffer.Buffer(), __DataSize);
                        if (__FreeCopyBufferAfterUpdate)
                            CopyBufferManager.Instance().Free(__CopyBuffer);
                    }
                    else if (__CurrentBytes != null)
                        __Digest.Update(__CurrentBytes, __DataSize);

                    // Taking the final digest saves and restores the native state, so it is done
                    // only while Hashes logging is on.
                    if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes))
                        Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest());
                }
                catch (Throwable ex) {
                    Log(ex);
                }
                finally {
                    // notify about calculation end
                    NotifyCurrentCalculationMonitor();
                }
            }
        } finally {
            // Releases waiters when run() exits through the return on stop.
            NotifyCurrentCalculationMonitor();
        }
    }
}
