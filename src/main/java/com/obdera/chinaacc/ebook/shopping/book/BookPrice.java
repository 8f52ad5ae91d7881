/*
 * Holds a book's title, id, price, discount and VIP price as strings, and works out how much a VIP
 * member saves on the book.
 */
package com.obdera.chinaacc.ebook.shopping.book;

import com.obdera.chinaacc.ebook.app.util.AppStringUtils;

/**
 * 书籍的价格
 */
public class BookPrice {

    private String title;
    private String bookId;
    private String price;
    private String discount;
    private String vipPrice;
    private boolean priceLoaded = false;
    private boolean vipPriceLoaded = false;

    /**
     * A null or empty price is replaced by "0" and stored back, so an unset price parses as zero
     * in getSavedAmount.
     */
    public String getPrice() {
        if (!AppStringUtils.isNotEmpty(price)) {
            price = "0";
        }
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVipPrice() {
        if (!AppStringUtils.isNotEmpty(vipPrice)) {
            vipPrice = "0";
        }
        return vipPrice;
    }

    public void setVipPrice(String vipPrice) {
        this.vipPrice = vipPrice;
    }

    /**
     * 获取开通vip后节约的钱
     */
    public double getSavedAmount() {
        // Both strings must be numeric, or Double.parseDouble throws NumberFormatException. For
        // example, price "30" and VIP price "25.5" give 4.5, while a VIP price of "40" gives -10,
        // which is clamped to 0.
        double checkMoney = Double.parseDouble(getPrice())
                - Double.parseDouble(getVipPrice());
        if (checkMoney < 0) {
            checkMoney = 0;
        }
        return checkMoney;
    }
}
