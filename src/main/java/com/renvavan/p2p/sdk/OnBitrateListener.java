package com.renvavan.p2p.sdk;

/**
 * @brief player bitrate listener
 */
public interface OnBitrateListener {
	/**
     * @brief bitrate of the player
     */
    public long onBitrate();
}
