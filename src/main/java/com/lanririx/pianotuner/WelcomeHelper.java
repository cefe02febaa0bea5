package com.lanririx.pianotuner;

import com.lanririx.txcorelib.TxCore;

import static com.lanririx.pianotuner.TxCorePipe.txCore;

/**
 * Home screen helper: opens the tuning core and tells whether there are results to show.
 */
public class WelcomeHelper {

    /** Opens the core's store under the app's files dir and loads the current piano. */
    public boolean initialHelper(String filesDir) {
        // Must succeed before any other core call on the shown screens.
        return txCore.TxOpen(filesDir);
    }

    /** True when the current piano has a detection result for any key. */
    public boolean enableShowDetectResult() {
        for (TxCore.JTxIntFloatStruct key : txCore.TxGetInsDetectedKeys()) {
            // txInt > 0 marks a key with a result; one such key is enough.
            if (key.txInt > 0) return true;
        }
        return false;
    }
}
