package com.renvavan.p2p.sdk;

/**
 * @brief dns预解析接口
 */
public interface HostResolver {
	/**
     * @brief 域名预解析接口
     */
    public String[] resolveHosts(String url);
}
