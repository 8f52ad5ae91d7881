/*
 * Holds the ids shared by every question: book, chapter, section, paper, the question's own id, a
 * parent id for sub-questions, type and view type, plus uid and creation time. Equality and
 * hashing use only questionID. Two objects with different content but the same id are therefore
 * equal, and a HashSet or HashMap treats them as one entry. Objects of different classes, such as
 * a Question and a MemberQuestion, are never equal.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

/**
 * 题目公共属性
 */
public class QuestionBase implements Serializable {

    /** 书ID */
    protected String ebookid;

    /** 章ID */
    protected String chapterid;

    /** 节ID */
    protected String sectionID;

    /** 套卷ID */
    protected String paperID;

    /** 问题ID */
    protected String questionID;

    /** 父题Id（用于大题小题 */
    protected String parentID;

    /** 试题类型ID */
    protected int quesTypeID;

    /** 试题类型名称顺序 */
    protected int quesTypeSequence;

    /** 呈现类型 */
    protected int quesViewType;

    /**
     * uid and createTime are set only by the full constructor or their setters. They play no part
     * in equality.
     */
    protected String uid;
    protected String createTime;

    public QuestionBase() {
    }

    /**
     * quesTypeSequence is not a parameter here. It stays 0 until setQuesTypeSequence is called.
     */
    public QuestionBase(String ebookid, String chapterid, String sectionID,
                        String paperID, String questionID, String parentID, int quesTypeID,
                        int quesViewType, String uid, String createTime) {
        super();
        this.ebookid = ebookid;
        this.chapterid = chapterid;
        this.sectionID = sectionID;
        this.paperID = paperID;
        this.questionID = questionID;
        this.parentID = parentID;
        this.quesTypeID = quesTypeID;
        this.quesViewType = quesViewType;
        this.uid = uid;
        this.createTime = createTime;
    }

    public String getEbookid() {
        return ebookid;
    }

    public void setEbookid(String ebookid) {
        this.ebookid = ebookid;
    }

    public String getChapterid() {
        return chapterid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }

    public String getSectionID() {
        return sectionID;
    }

    public void setSectionID(String sectionID) {
        this.sectionID = sectionID;
    }

    public String getPaperID() {
        return paperID;
    }

    public void setPaperID(String paperID) {
        this.paperID = paperID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public int getQuesTypeID() {
        return quesTypeID;
    }

    public void setQuesTypeID(int quesTypeID) {
        this.quesTypeID = quesTypeID;
    }

    public int getQuesViewType() {
        return quesViewType;
    }

    public void setQuesViewType(int quesViewType) {
        this.quesViewType = quesViewType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getQuesTypeSequence() {
        return quesTypeSequence;
    }

    public void setQuesTypeSequence(int quesTypeSequence) {
        this.quesTypeSequence = quesTypeSequence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes rather than using instanceof keeps equals symmetric between this
        // class and its subclasses.
        if (o == null || getClass() != o.getClass())
            return false;

        QuestionBase that = (QuestionBase) o;

        // questionID is dereferenced on this object only. A null questionID here throws, while a
        // null id on the other object simply gives false.
        if (!questionID.equals(that.questionID))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Depends only on questionID, matching equals, so the id must be set before the object is
        // hashed. Changing the id afterwards leaves the object in the wrong hash bucket.
        return questionID.hashCode();
    }
}
