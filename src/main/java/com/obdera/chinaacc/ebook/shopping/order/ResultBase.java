/*
 * Abstract result holder: subclasses decide how a key maps to a value, and nothing else is defined
 * here.
 */
package com.obdera.chinaacc.ebook.shopping.order;

/**
 * 请求结果的载体，按键取值
 */
public abstract class ResultBase {

    public abstract Object getValue(Object key);
}
