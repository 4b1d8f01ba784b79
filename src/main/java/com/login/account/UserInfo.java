/*
 * Holds the user fields Gson fills from server JSON; a field missing from the JSON keeps its empty
 * default.
 */
package com.login.account;

public class UserInfo {

    public String cus_id = "";
    public String ticket = "";
    public String nick_name = "";
    public String sso_flag = "";
    public String login = "";
    public String first_name = "";
    public String last_name = "";
    public String pic = "";
    public String privacy_setting = "";

}
