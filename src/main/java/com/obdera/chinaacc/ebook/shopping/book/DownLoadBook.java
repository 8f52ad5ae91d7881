/*
 * Serializable record of one downloadable item (a book, a video or a screen-recording file) with
 * its path, sizes and load state. Equality, hashing and natural ordering all rest on bookId alone.
 * Setting a usable video URL marks the item as a video and attaches a second, recording-type
 * record that shares the bookId and points at that URL.
 */
package com.obdera.chinaacc.ebook.shopping.book;

import com.obdera.frame.util.StringUtil;

import java.io.Serializable;

/**
 * 下载书籍
 */
public class DownLoadBook implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;
    private String bookId;
    private String bookName;
    private String downLoadPath;
    private long downLoadSize;
    private long fileSize;
    private int isDownLoad;
    /**
     * These are the type codes stored in the type field; new instances default to the book code.
     */
    public static String TYPE_BOOK = "0";
    public static String TYPE_VIDEO = "1";
    public static String TYPE_RECORD = "2";

    private int loadState;
    private String type = TYPE_BOOK;
    private String videoURL;
    /**
     * This is the companion entry that setVideoURL builds for the recording file; it stays null
     * until a usable video URL is set.
     */
    private DownLoadBook recordVideoDownLoad;

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything but a DownLoadBook, and NumberFormatException via
        // compareByBookId when either id is not an integer string.
        return compareByBookId((DownLoadBook) another);
    }

    public DownLoadBook getRecordVideoDownLoad() {
        return recordVideoDownLoad;
    }

    public void setRecordVideoDownLoad(DownLoadBook recordVideoDownLoad) {
        this.recordVideoDownLoad = recordVideoDownLoad;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
        // The literal text "null" is treated like an empty URL, so no companion is created for it.
        if (StringUtil.isNotEmpty(videoURL) && !"null".equals(videoURL)) {
            type = TYPE_VIDEO;
            recordVideoDownLoad = new DownLoadBook();
            // Copies bookId and bookName as they are at this moment, so both must be set before
            // setVideoURL. A later rename does not reach the companion, and an unset name yields
            // the prefix followed by "null".
            recordVideoDownLoad.setBookId(bookId);
            recordVideoDownLoad.setBookName("录屏文件_" + bookName);
            recordVideoDownLoad.setDownLoadPath(videoURL);
            // Assigned after the setters so the companion is marked as a recording instead of
            // keeping the default book type.
            recordVideoDownLoad.type = TYPE_RECORD;
        }
    }

    public long getDownLoadSize() {
        return downLoadSize;
    }

    public void setDownLoadSize(long downLoadSize) {
        this.downLoadSize = downLoadSize;
    }

    public void setIsDownLoad(int isDownLoad) {
        this.isDownLoad = isDownLoad;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getDownLoadPath() {
        return downLoadPath;
    }

    public void setDownLoadPath(String downLoadPath) {
        this.downLoadPath = downLoadPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * 设置文件大小
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getLoadState() {
        return loadState;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only bookId is hashed, matching equals, so records with the same id count as one in hash
        // sets whatever their other fields hold.
        result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownLoadBook other = (DownLoadBook) obj;
        if (bookId == null) {
            if (other.bookId != null)
                return false;
        } else if (!bookId.equals(other.bookId))
            return false;
        return true;
    }

    public int compareByBookId(DownLoadBook other) {
        // Orders by numeric id: "12" against "7" returns 5, and "7" against "12" returns -5.
        return Integer.parseInt(getBookId()) - Integer.parseInt(other.getBookId());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DownLoadBook [bookId=");
        builder.append(bookId);
        builder.append(", bookName=");
        builder.append(bookName);
        builder.append(", downLoadPath=");
        builder.append(downLoadPath);
        builder.append(", isDownLoad=");
        builder.append(isDownLoad);
        builder.append(", downLoadSize=");
        builder.append(downLoadSize);
        builder.append(", fileSize=");
        builder.append(fileSize);
        builder.append(", loadState=");
        builder.append(loadState);
        builder.append("]");
        return builder.toString();
    }

}
