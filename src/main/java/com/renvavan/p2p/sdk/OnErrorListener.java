package com.renvavan.p2p.sdk;

/**
 * @brief p2p error listener
 */
public interface OnErrorListener {
	/**
     * @brief error code from native, see P2PState
     */
    public void onError(int error, String msg);
}
