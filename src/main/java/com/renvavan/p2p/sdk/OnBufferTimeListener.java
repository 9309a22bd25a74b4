package com.renvavan.p2p.sdk;

/**
 * @brief player buffer time listener
 */
public interface OnBufferTimeListener {
	/**
     * @brief buffered time of the player
     */
    public long onBufferTime();
}
