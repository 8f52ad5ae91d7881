/*
 * Keeps the shopping cart in its own SQLite file, shop_cart.db, with one row per book keyed by
 * bookId and an addTime in milliseconds for ordering. Each call gets the database from the helper
 * and works on it directly. getBookIds and getCount reread the whole table through getBooks.
 * removeUnavailable reconciles the cart with a server answer by deleting each selected id the
 * server did not return.
 */
package com.obdera.chinaacc.ebook.shopping.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.chinaacc.ebook.shopping.book.HasBookSelected;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 购物车数据库：已选而尚未生成订单的书籍
 */
public class CartManager {

    private static final String TABLE = "shop_cart";

    private static class CartDbHelper extends SQLiteOpenHelper {
        CartDbHelper(Context context) {
            // Version 1 with an empty onUpgrade, so raising the version would leave the old table
            // unchanged.
            super(context, "shop_cart.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (bookId TEXT PRIMARY KEY, bookName TEXT,"
                    + " bookPrice TEXT, bookInitPrice TEXT, bookUrl TEXT, addTime INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private CartDbHelper helper;

    public CartManager(Context context) {
        // The application context is kept so that the helper holds no reference to an activity.
        helper = new CartDbHelper(context.getApplicationContext());
    }

    /** 该书是否已在购物车中 */
    public boolean isInCart(String bookId) {
        Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"bookId"},
                "bookId=?", new String[]{String.valueOf(bookId)}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** 加入购物车，已有的同一本书被替换 */
    public void saveBook(String bookId, String bookName, String price, String initPrice, String url) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("bookName", bookName);
        values.put("bookPrice", price);
        values.put("bookInitPrice", initPrice);
        values.put("bookUrl", url);
        values.put("addTime", System.currentTimeMillis());
        // replace deletes any row with the same bookId and inserts a new one, so adding a book
        // again moves it to the end of the addTime order.
        helper.getWritableDatabase().replace(TABLE, null, values);
    }

    /** 购物车中的全部书籍，按加入顺序 */
    public List<HasBookSelected> getBooks() {
        List<HasBookSelected> list = new ArrayList<HasBookSelected>();
        // Ordered by addTime ascending, oldest first.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "addTime");
        try {
            while (c.moveToNext()) {
                HasBookSelected book = new HasBookSelected();
                book.setBookShopId(c.getString(c.getColumnIndex("bookId")));
                book.setBookShopName(c.getString(c.getColumnIndex("bookName")));
                book.setBookShopPrice(c.getString(c.getColumnIndex("bookPrice")));
                book.setBookInitPrice(c.getString(c.getColumnIndex("bookInitPrice")));
                book.setBookUrl(c.getString(c.getColumnIndex("bookUrl")));
                list.add(book);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** 购物车书籍 id，以逗号分隔，如 "3,7"；购物车为空时为 "" */
    public String getBookIds() {
        StringBuilder ids = new StringBuilder();
        for (HasBookSelected book : getBooks()) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(book.getBookShopId());
        }
        return ids.toString();
    }

    public int getCount() {
        // Counts by reading every row through getBooks.
        return getBooks().size();
    }

    /** 删除一本 */
    public void deleteBook(String bookId) {
        helper.getWritableDatabase().delete(TABLE, "bookId=?", new String[]{bookId});
    }

    /** 清空购物车 */
    public void deleteHasSelect() {
        // Deletes every row; the file and the table remain.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * 与服务器核对：selectBookIds 中服务器没有返回的书（已购买或已下架）从购物车删除
     */
    public void removeUnavailable(List<String> netBookIds, String selectBookIds) {
        // Ids are compared as exact strings, so in "2, 3" the piece " 3" does not match "3" and is
        // deleted. An empty selectBookIds gives one "" id, whose delete matches nothing. A null
        // netBookIds deletes every listed id.
        for (String id : Arrays.asList(selectBookIds.split(","))) {
            if (netBookIds == null || !netBookIds.contains(id)) {
                deleteBook(id);
            }
        }
    }
}
