/*
 * Serializable record of a user's login name, password and uid, read and written through plain
 * accessors; uid stays null until setUid is called.
 */
package com.obdera.chinaacc.ebook.app.entity;

import java.io.Serializable;

public class UserAccount implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable across compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
	private String name;// 用户名
	private String psw;// 密码
	private String domain;
	private String sid;
	private String uid = null;
	private String phone; // 手机号

	public String getPsw() {
		return psw;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
