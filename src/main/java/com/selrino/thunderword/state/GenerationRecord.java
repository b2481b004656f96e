package com.selrino.thunderword.state;

/**
 * Generation tracking record.
 */
public class GenerationRecord {
    /** Generation number */
    public long generation = -1;
    /** Status */
    public int status = 2;
    /** Last checked timestamp */
    public long lastChecked = 0;
    /** Number of changes */
    public int changeCount = 0;

    /**
     * lastChecked is not set here and stays 0.
     */
    public GenerationRecord(long generation, int status, int changeCount) {
        this.generation = generation;
        this.status = status;
        this.changeCount = changeCount;
    }

    @Override
    public String toString() {
        // Leaves out status and lastChecked, and starts with a space.
        return " gen " + generation + " changed " + changeCount;
    }
}
