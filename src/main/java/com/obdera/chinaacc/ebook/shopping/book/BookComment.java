/*
 * Serializable data holder for one book comment: its content, account and title, plus the
 * commenter's name, photo URL and user id, exposed through plain accessors.
 */
package com.obdera.chinaacc.ebook.shopping.book;

import java.io.Serializable;

/**
 * 评论
 */
public class BookComment implements Serializable {

    /**
     * The fixed serial id keeps serialized comments readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -9008977154167725971L;
    private String commentContent;
    private String commentAccount;
    private String commentTitle;
    private String name;
    private String photoUrl;
    private String userId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }
}
