/*
 * Integer codes grouped by value range: 0 is the informational state, 1000 to 1010 are error
 * codes, and 0 to 4 are log levels. STATE_INFO and LOG_NONE share the value 0, so a code's meaning
 * depends on which group the receiver expects.
 */
package com.renvavan.p2p.sdk;

/**
 * @brief  p2p状态码定义
 */
public class P2PState {
    public static final int STATE_INFO                          = 0;

    /**
     * Error codes are consecutive from 1000, so a new code would take 1011 to keep the range
     * unbroken.
     */
    public static final int ERROR_P2P_INIT_FAILED               = 1000; ///< p2p初始化失败
    public static final int ERROR_P2P_CONF_FAILED               = 1001; ///< 获取p2p sdn配置信息失败
    public static final int ERROR_P2P_REQ_PIECE_FAILED          = 1002; ///< p2p拉取piece数据失败
    public static final int ERROR_P2P_URL_EXECPTION             = 1003; ///< 播放url异常
    public static final int ERROR_P2P_DNS_FAILED                = 1004; ///< 域名解析失败，p2p无法走
    public static final int ERROR_DISABLE_P2P                   = 1005; ///<ERROR_DISABLE_P2P sdn接入地址为空，无法拉起p2p 
    public static final int ERROR_P2P_PROXY_FAILED              = 1006; ///<  请求proxy失败    
    public static final int ERROR_P2P_LOADED                    = 1007; ///<  加载头文件失败
    public static final int ERROR_P2P_OOM                       = 1008; ///< 超出最大限制
    public static final int ERROR_P2P_CDN_FAIL                  = 1009; ///< cdn请求失败
    public static final int ERROR_P2P_CONN_DISCONNECTED         = 1010; ///< 连接断开
    
    /**
     * Numbers rise from LOG_NONE at 0 to LOG_DEBUG at 4.
     */
    public static final int LOG_NONE    = 0;
    public static final int LOG_FATAL   = 1;
    public static final int LOG_WARN    = 2;
    public static final int LOG_INFO    = 3;
    public static final int LOG_DEBUG   = 4;

}
