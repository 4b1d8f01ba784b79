package com.login.account;

/**
 * <b><font color="red">类说明</font></b> : 登录结果代码
 */
public enum ResultCode {

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 密码或令牌错误
     */
    PASSWORD_ERROR,

    /**
     * 帐号错误
     */
    ACCOUNT_ERROR,

    /**
     * 参数为空
     */
    EMPTY_PARAMETER,

    /**
     * 参数错误
     */
    ALL_PARAMETERS_ERROR,

    /**
     * 重置密码
     */
    RESET_PASSWORD,

    /**
     * 访问网络超时
     */
    ACCESS_NETWORK_TIMEOUT,

    /**
     * 无法连接网络
     */
    NO_NETWORK_ERROR,

    /**
     * 服务器执行登录命令时发生异常
     */
    EXECUTION_ERROR,

    /**
     * 注册时已经注册过
     */
    ALREADY_REGISTERED,

    /**
     * OPENID未注册
     */
    SSO_UNREGISTERED,

    /**
     * 未知错误
     */
    UNKOWN_ERROR,

    /**
     * 异常错误
     */
    EXCEPTION
}
