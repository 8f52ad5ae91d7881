/*
 * User data returned by login or registration: result code, uid, sid, name, avatar url, phone and
 * email, all stored as strings and set one by one through setters.
 */
package com.obdera.frame.model;

/**
 * 登录、注册返回的用户信息
 */
public class UserInfo {

    private String code;
    private String uid;
    private String sid;
    private String fullName;
    private String imgurl;
    private String mobilePhone;
    private String email;

    public void setCode(String code) {
        this.code = code;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
