package com.lanririx.pianotuner;

/**
 * Receives each batch of raw 16-bit audio samples as they arrive.
 */
interface AudioDataReceivedListener {

    /**
     * Callback function when audio samples are received
     * @param buffer audio samples
     */
    void onAudioDataReceived(short[] buffer);
}
