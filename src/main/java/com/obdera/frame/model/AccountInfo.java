/*
 * Plain holder for the user name and password used to log in.
 */
package com.obdera.frame.model;

/**
 * 登录账号
 */
public class AccountInfo {

    public String userName;
    public String password;
}
