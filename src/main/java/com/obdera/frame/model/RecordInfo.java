/*
 * General-purpose record, such as an entry in a recommended-apps list, filled field by field
 * through setters.
 */
package com.obdera.frame.model;

/**
 * 通用记录（推荐应用列表等）
 */
public class RecordInfo {

    private String name;
    private String url;
    private String type;
    private String date;
    private String author;
    private String summary;
    private String category;
    private String tag;
    /**
     * The only numeric field; date and every other field stay raw strings with no parsing.
     */
    private int count;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
