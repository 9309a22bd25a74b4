package com.renvavan.p2p.sdk;

/**
 * @brief 时间接口
 */
public interface TimeSource {
	/**
     * @brief 时间接口
     */
    public long getTimeMillis();
}
