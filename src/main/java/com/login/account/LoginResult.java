package com.login.account;

/**
 * resultCode starts as null, and userInfo is set only on success. AccountManager.login treats a
 * null code as a network timeout.
 */
public class LoginResult {
    ResultCode resultCode;
    UserInfo userInfo = null;

    /**
     * @param userInfo the userInfo to set
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * @return the userInfo
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * @param resultCode the resultCode to set
     */
    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * @return the resultCode
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

}
