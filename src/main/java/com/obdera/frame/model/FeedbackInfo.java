/*
 * Holds the text and the email address of one piece of user feedback as two public fields.
 */
package com.obdera.frame.model;

/**
 * 意见反馈
 */
public class FeedbackInfo {

    public String content;
    public String email;
}
