/*
 * Creates directories and deletes single files or whole directory trees.
 */
package com.obdera.frame.util;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 创建目录（含上级目录），目录已存在也返回true
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 删除文件或整个目录
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles is null for a plain file, which ends the recursion. Children are deleted first
        // because a non-empty directory cannot be deleted, and only the top-level delete decides
        // the result.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete();
    }
}
