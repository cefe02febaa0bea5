package com.lanririx.txcorelib;

/** Test-only: keeps a key's detection record as the core does when a tuned tone ends. */
public final class DetectionSeed {
    private DetectionSeed() {}

    /**
     * The seeded frequency is the target times 2^(cents/1200), so +1200 cents doubles it.
     */
    public static void record(TxCore core, int key, float cents) {
        core.recordDetection(key, (float) (core.targetFrequency(key) * Math.pow(2, cents / 1200.0)), cents);
    }
}
