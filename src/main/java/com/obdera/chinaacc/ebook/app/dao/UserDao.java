/*
 * Reads and writes rows of the USER table (_id, UserName, UserPsw, LastLoginTime) on the database
 * handed out by BookDBManager. Every method first reopens the connection if the stored handle has
 * been closed, then runs a parameterized query or statement. Most methods catch exceptions, print
 * them and return a default instead of throwing. Login bookkeeping works as a pair:
 * updateLastLogin stamps a row, and getLastLoginUserId later picks the row with the highest
 * LastLoginTime.
 */
package com.obdera.chinaacc.ebook.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：用户账号相关数据库操作
 */
public class UserDao {
    /**
     * Held for the object's lifetime and replaced by a new handle whenever a method finds it
     * closed.
     */
    private SQLiteDatabase db;

    public UserDao(Context context) {
        db = BookDBManager.getInstance().openDatabase();
    }

    /**
     * 根据用户名获取用户
     *
     * @return 找到则返回用户,否则返回null
     */
    public UserAccount getUserById(String userName) {
        Cursor cursor = null;
        UserAccount user = null;
        // Input that StringUtil.isNotEmpty rejects returns null without touching the database.
        boolean isUserExists = StringUtil.isNotEmpty(userName);
        if (isUserExists == false) {
            return null;
        }
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            // The argument is matched against _id, not UserName, so callers must pass the account
            // id.
            cursor = db.rawQuery(
                    "select _id,UserName,UserPsw from USER where _id = ?", new String[]{userName});
        } catch (Exception e) {
            e.printStackTrace();
            return user;
        }
        // Only the first matching row is read; with no match the result stays null.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                user = new UserAccount();
                user.setUid(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setPsw(cursor.getString(2));
            }
        }
        cursor.close();
        return user;
    }

    /**
     * 获取用户列表
     */
    public List<UserAccount> getAllUsers() {
        Cursor cursor = null;
        List<UserAccount> users = null;
        UserAccount user = null;
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            cursor = db.rawQuery("select _id,UserName,UserPsw from USER", null);
        } catch (Exception e) {
            e.printStackTrace();
            return users;
        }
        // With no rows the method returns null rather than an empty list, so callers must
        // null-check.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            users = new ArrayList<UserAccount>();
            do {
                user = new UserAccount();
                user.setUid(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setPsw(cursor.getString(2));
                users.add(user);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return users;
    }

    /**
     * 删除用户
     */
    public boolean deleteUser(String userId) throws Exception {
        String[] args = new String[]{userId};
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            // delete returns the number of removed rows; zero means no user had that id and yields
            // false.
            if (db.delete("User", "_id= ?", args) == 0)
                return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when delete threw, so a failed delete also reports true.
        return true;
    }

    /**
     * [检查用户是否存在]
     */
    public boolean existsUser(String userId) {
        boolean result = false;
        // A null id is replaced so the bound argument array holds no null.
        if (userId == null) {
            userId = "";
        }
        String[] args = new String[]{userId};
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            Cursor c = db.rawQuery("select _id from USER where _id = ?", args);
            if (c != null && c.getCount() > 0) {
                result = true;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 添加用户
     */
    public void addUser(String userid, String name, String psw) {
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            // Any failure, such as a constraint violation, is caught and only printed, so callers
            // get no signal that nothing was added.
            db.execSQL("insert into USER(_id,UserName,UserPsw)  values (?,?,?)", new String[]{userid, name, psw});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新用户登录密码
     *
     * @param userId   用户id
     * @param userPsw  密码
     */
    public void updatePassword(String userId, String userPsw) {
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            // An id with no row changes nothing and raises no error.
            db.execSQL("update USER set UserPsw =? where _id = ?", new String[]{userPsw, userId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新用户最后一次登陆时间
     *
     * @param userId        用户id
     * @param lastLoginTime 最近一次登录时间
     */
    public void updateLastLogin(String userId, String lastLoginTime) {
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            String sql = "update USER set LastLoginTime = ? where _id = ?";
            db.execSQL(sql, new String[]{lastLoginTime, userId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取最后登录的账号
     *
     * @return [最后登录的账号]
     */
    public String getLastLoginUserId() {
        String userId = null;
        Cursor c = null;
        try {
            if (!db.isOpen()) {
                db = BookDBManager.getInstance().openDatabase();
            }
            // Rows are ordered by the stored LastLoginTime values as SQLite compares them, so the
            // strings passed to updateLastLogin must sort in time order for the newest login to
            // come first.
            String sql = "select _id from USER order by LastLoginTime desc limit 1";
            c = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return userId;
        }
        // An empty table leaves moveToFirst false and the result null.
        if (c.moveToFirst()) {
            if (c.getCount() > 0) {
                userId = c.getString(c.getColumnIndex("_id"));
            }
        }
        c.close();
        return userId;
    }
}
