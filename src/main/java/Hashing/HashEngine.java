package Hashing;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Engine for hash calculations
 */
public final class HashEngine {

    private final HashMap<HashType, ChecksumCalculator> __Calculators;
    private long __LastCalculatedSector = -1;
    private final HashMap<HashType, DigestState> __States;
    private long __PreviousLastCalculatedSector = -1;

    /**
     * Constructor of hash engine
     *
     * @param hashTypes Hash types
     */
    public HashEngine(EnumSet<HashType> hashTypes) {
        Preconditions.checkNotNull(hashTypes);
        Preconditions.checkArgument(!hashTypes.isEmpty());
        int i = 0;
        __Calculators = new HashMap<>(hashTypes.size());
        __States = new HashMap<>(hashTypes.size());
        for (HashType type : hashTypes) {
            // Index i gives each type its own native object, 0..n-1. Auto-free is off because one
            // buffer goes to every calculator.
            __Calculators.put(type, new ChecksumCalculator(i, type, false));
            i++;
        }
    }

    /**
     * Starts hash engine
     */
    public void Start() {
        for (ChecksumCalculator calculator : __Calculators.values())
            calculator.start();
    }

    /**
     * Updates this hash engine
     *
     * @param copyBuffer Buffer for hashing
     * @param size       Size of hashing data
     * @param endLba     Last sector of the hashing data
     */
    public void Update(CopyBuffer copyBuffer, int size, long endLba) {
        Preconditions.checkNotNull(copyBuffer);
        // size must fit in the buffer.
        Preconditions.checkArgument(size > 0 && size <= copyBuffer.Size());
        // Each calculator's state is saved before its update so RollbackState can undo it.
        // GetState waits for that calculator's previous pass, while the other calculators keep
        // hashing in parallel.
        for (HashType hashType : __Calculators.keySet()) {
            ChecksumCalculator calculator = __Calculators.get(hashType);
            __States.put(hashType, calculator.GetState());
            // Only one step is kept, so only the last Update can be rolled back.
            __PreviousLastCalculatedSector = __LastCalculatedSector;
            calculator.Update(copyBuffer, size, endLba);
        }
        __LastCalculatedSector = endLba;
    }

    /**
     * Stops hash engine
     */
    public void Stop() {
        for (ChecksumCalculator calculator : __Calculators.values())
            calculator.Stop();
    }

    /**
     * States for this hash engine
     *
     * @return Array of hash engine states
     */
    public DigestState[] GetStates() {
        DigestState[] result = new DigestState[__Calculators.size()];
        int i = 0;
        // Order follows HashMap iteration, not the EnumSet; use DigestState.Type() to match
        // entries.
        for (ChecksumCalculator calc : __Calculators.values()) {
            result[i] = calc.GetState();
            i++;
        }
        return result;
    }

    /**
     * Resumes calculator of specified hash type from specified state
     */
    public void SetState(HashType type, DigestState state) {
        Preconditions.checkNotNull(state);
        // A type not given to the constructor throws NullPointerException.
        __Calculators.get(type).SetState(state);
    }

    /**
     * Gets current checksum for specified hash type
     *
     * @param type Hash type
     * @return Checksum
     */
    public String GetChecksum(HashType type) {
        Preconditions.checkArgument(__Calculators.containsKey(type));
        return __Calculators.get(type).GetChecksum();
    }

    /**
     * Rolls back state for hash engine
     */
    public void RollbackState() {
        // Restores the states saved before the last Update; repeated calls restore the same
        // states. Before any Update no state is saved, so SetState throws.
        for (ChecksumCalculator calculator : __Calculators.values()) {
            calculator.Reset();
            calculator.SetState(__States.get(calculator.GetHashtype()));
            __LastCalculatedSector = __PreviousLastCalculatedSector;
        }
    }

    /**
     * Gets index of last calculated sector
     *
     * @return Index of last calculated sector
     */
    public long GetLastCalculatedSector() {
        return __LastCalculatedSector;
    }

    /**
     * Update does not free buffers, so the caller must call this before reusing or freeing a
     * buffer.
     */
    public void WaitForCalculation() {
        for (ChecksumCalculator calculator : __Calculators.values())
            calculator.WaitForHashCalculation();
    }
}
