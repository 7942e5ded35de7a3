/*
 * Login outcome: success flag, error code and message, suggested username, login name and user
 * details.
 */
package com.obririo.tinychat.dal;

public class LoginResultEntity{
    public boolean loggedIn;
    public String errorcode;
    public String errormsg;
    public String usersuggestion;
    public String loginName;
    public LoginUserInfoEntity userInfo;
}
