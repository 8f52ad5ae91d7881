/*
 * Serializable bean for one cart entry, filled by CartManager.getBooks from the shop_cart columns.
 * bookShopId comes from bookId, bookShopName from bookName and bookShopPrice from bookPrice, along
 * with the initial price and the cover address. Prices stay strings exactly as stored and are not
 * parsed here.
 */
package com.obdera.chinaacc.ebook.shopping.book;

import java.io.Serializable;

/**
 * 购物车中的一本书
 */
public class HasBookSelected implements Serializable {

    private String bookShopId;
    private String bookShopName;
    private String bookShopPrice;
    private String bookInitPrice;
    private String bookUrl;

    public String getBookShopId() {
        return bookShopId;
    }

    public void setBookShopId(String bookShopId) {
        this.bookShopId = bookShopId;
    }

    public String getBookShopName() {
        return bookShopName;
    }

    public void setBookShopName(String bookShopName) {
        this.bookShopName = bookShopName;
    }

    public String getBookShopPrice() {
        return bookShopPrice;
    }

    public void setBookShopPrice(String bookShopPrice) {
        this.bookShopPrice = bookShopPrice;
    }

    public String getBookInitPrice() {
        return bookInitPrice;
    }

    public void setBookInitPrice(String bookInitPrice) {
        this.bookInitPrice = bookInitPrice;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }
}
