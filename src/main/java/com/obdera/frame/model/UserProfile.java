/*
 * Plain holder for registration data: user name, password, real name and phone.
 */
package com.obdera.frame.model;

/**
 * 注册信息
 */
public class UserProfile {

    public String userName;
    public String password;
    public String realName;
    public String callPhone;
}
