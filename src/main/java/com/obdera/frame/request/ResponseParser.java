package com.obdera.frame.request;

/**
 * 交给数据解析器的附加解析对象
 */
public interface ResponseParser {
}
