/*
 * A plain holder for one row of the catalog list: its kind, title and link, flags for free reading
 * and exams, and the chapter, subject and section it belongs to. It has only getters and setters
 * and derives no field from another, so whoever builds a row must fill every value it needs.
 */
package com.obdera.chinaacc.ebook.read.model;

/**
 * 目录列表的一行：1 章、2 节、3 小节
 */
public class CatalogItem {

    private int type;
    private String title;
    private String href;
    /**
     * Holds only what the builder sets; nothing here checks it against the catalog's trial units.
     */
    private boolean free;
    private boolean hasExam;
    private String chapterId;
    private String subjectName;
    /**
     * Kept apart from href, so a row can be matched by its id as well as by its link.
     */
    private String sectionId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isHasExam() {
        return hasExam;
    }

    public void setHasExam(boolean hasExam) {
        this.hasExam = hasExam;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }
}
