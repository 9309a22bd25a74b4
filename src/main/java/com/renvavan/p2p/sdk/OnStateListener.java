package com.renvavan.p2p.sdk;

/**
 * @brief p2p state listener
 */
public interface OnStateListener {
	/**
     * @brief state event from native for the current url
     */
    public void onState(int event, long progress, long reserved, String extra);
}
