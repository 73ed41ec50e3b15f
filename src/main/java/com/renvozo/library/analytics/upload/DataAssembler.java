package com.renvozo.library.analytics.upload;

/**
 * Builds the plaintext upload batches from the stored events.
 */
interface DataAssembler {
    /**
     * Removes the rows sent with the previous batch, then returns the next batch, or null when
     * nothing (more) is to be sent in this run.
     */
    byte[] buildOnceData();

    /**
     * Deletes the rows of the last built batch.
     */
    void removeSentEvents();
}
