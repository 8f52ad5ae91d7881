/*
 * Result of a user-name check: code, msg, count and domainlist, all kept as strings and filled
 * through setters.
 */
package com.obdera.frame.model;

/**
 * 用户名检查结果
 */
public class DomainResult {

    private String code;
    private String msg;
    private String count;
    private String domainlist;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setDomainlist(String domainlist) {
        this.domainlist = domainlist;
    }
}
