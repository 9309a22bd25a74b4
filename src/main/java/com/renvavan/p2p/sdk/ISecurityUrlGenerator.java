package com.renvavan.p2p.sdk;

/**
 * @brief anti-theft url generator
 */
public interface ISecurityUrlGenerator {
	/**
     * @brief create the security url entry for the origin url
     */
    public SecurityUrlEntry createSecurityUrl(String originUrl);
}
