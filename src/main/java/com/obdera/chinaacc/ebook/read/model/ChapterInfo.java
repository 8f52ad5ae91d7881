/*
 * A top-level catalog node filled by BookCatalogLoader.load, which appends the section tags that
 * follow it.
 */
package com.obdera.chinaacc.ebook.read.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录一级：章
 */
public class ChapterInfo {

    public String id;

    public String title;

    public String href;

    public List<SectionInfo> sections = new ArrayList<SectionInfo>();
}
