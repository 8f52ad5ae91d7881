/*
 * Represents one section under a chapter in the catalog. It carries its title, link, exam flag and
 * the pages that belong to it.
 */
package com.obdera.chinaacc.ebook.read.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录二级：节
 */
public class SectionInfo {

    public String id;

    public String title;

    public String href;

    /**
     * Marks whether the section has an exam attached.
     */
    public boolean hasExam;

    /**
     * Identifies the parent chapter, so a section can be traced back to it.
     */
    public String chapterId;

    /**
     * This list is created with the object, so callers can add pages without checking for null.
     */
    public List<PageInfo> pages = new ArrayList<PageInfo>();
}
