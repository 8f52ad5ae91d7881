/*
 * Shows a purchase prompt from the reader. It resolves a book from the "bookid" intent extra,
 * first from the local shelf database and otherwise from a serialized "book" extra. It then shows
 * the price, a struck-through original price, the rating and the positive-review share. The
 * details reload in onResume rather than loadData. The cart button adds the book to the cart table
 * if it is not already there, then opens the selected-items page and closes this one; the back
 * arrow just closes the page.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.view.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.frame.util.StringUtil;

/**
 * <p/>
 * 文件描述：阅读页面的购买提示页面<br>
 */

public class ReadBuyActivity extends AppBaseActivity {

    private ReadBuyActivity activity;

    /**
     * Set by showBookInfo and read by the cart button handler when it adds the book to the cart.
     */
    private Book book;

    private TextView priceView;

    private TextView originalPriceView;

    private Button buyButton;

    private TextView goodReputationView;

    private RatingBar ratingBar;

    private ImageView backButton;

    private TextView titleView;

    /**
     * 书籍id
     */
    private String bookId;

    private ShelfDao bookShelfManager;

    private CartManager cartManager;

    @Override
    protected void initLayout() {

        setContentView(R.layout.shopping_purchase_book_hint_page);
    }

    @Override
    protected void initData() {

        activity = this;
        bookShelfManager = new ShelfDao(activity);
        cartManager = new CartManager(activity);
        // May be null or empty; showBookInfo then looks nothing up, shows a toast and closes the
        // page.
        bookId = getIntent().getStringExtra("bookid");
    }

    @Override
    protected void initViews() {

        priceView = (TextView) findViewById(R.id.tv_preferential_price_txt);
        originalPriceView = (TextView) findViewById(R.id.tv_original_price_txt);// 原价
        // setFlags replaces all paint flags, so the strike-through and anti-alias flags must be
        // set together.
        originalPriceView
                .getPaint()
                .setFlags(
                        android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                                | android.graphics.Paint.ANTI_ALIAS_FLAG);

        // 加入购物车按钮
        buyButton = (Button) findViewById(R.id.btn_shopping_not_to_buy_book_shopping_cart);

        // 返回按钮
        backButton = (ImageView) findViewById(R.id.head_left);
        backButton.setVisibility(View.VISIBLE);

        // 本页面title
        titleView = (TextView) findViewById(R.id.head_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("购买提示");

        goodReputationView = (TextView) findViewById(R.id.tv_shopping_not_to_buy_good_reputation_txt);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar_shopping_not_to_buy_star);
    }

    @Override
    protected void initListeners() {

        // Both buttons use this activity as their listener, so their clicks arrive in onClick
        // below.
        buyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Left empty because showBookInfo runs in onResume, which reloads the book each time the page
     * returns to the foreground.
     */
    @Override
    protected void loadData() {

    }

    private void showBookInfo() {

        if (!StringUtil.isEmpty(bookId)) {
            // The shelf database is checked first; the serialized extra is used only when the
            // shelf has no book with this id.
            book = bookShelfManager.getBook(bookId);
            if (book == null) {
                book = (Book) getIntent().getSerializableExtra("book");
            }
        }
        if (book != null) {
            Resources res = activity.getResources();
            priceView.setText(String.format(res.getString(R.string.rate_price), book.getBookPrice()));

            // When the current and original prices are equal, the original-price line is hidden;
            // otherwise it is shown in parentheses.
            if (book.getBookPrice().equals(book.getBookInitPrice())) {
                originalPriceView.setVisibility(View.GONE);
            } else {
                originalPriceView.setText("(" + String.format(res.getString(R.string.origi_price), book.getBookInitPrice())
                        + ")");
            }
            ratingBar.setRating(book.getGoodRepScore());
            goodReputationView.setText("好评度 " + book.getGoodRepPer());
        } else {
            // Without a book there is nothing to show or buy, so the page shows a toast and closes
            // itself.
            Toast.makeText(context, "此书无相关信息", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 本页面按钮事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                finish();
                break;
            case R.id.btn_shopping_not_to_buy_book_shopping_cart:// 加入购物车按钮
                if (!StringUtil.isEmpty(bookId)) {

                    // 发起一次数据库查询，判断此书籍是不是在订单列表中
                    boolean simpleQuery = cartManager.isInCart(bookId);
                    // The insert is skipped when the book is already in the cart, so repeated
                    // clicks do not add duplicate rows.
                    if (!simpleQuery) {// 判断该书籍是否已经在购物车中（订单表，没有生成订单，即是在购物车里面）

                        // 将订单的简略信息保存到数据库中，如：bookId, bookName, bookPrice, bookInitPrice
                        CartBadgeHelper.addToCart(activity, book.getBookId(),
                                book.getBookName(), book.getBookPrice(), book.getBookInitPrice(),
                                book.getBookUrl());

                    }

                    // 之后跳转到"已选好的资源列表"(已选资源查看)界面
                    Intent intent = new Intent(activity, HasSelectedActivity.class);
                    // The selected-items page opens whether or not a new row was added.
                    startActivity(intent);

                    finish();
                } else {
                    // An empty bookId shows an error tip and leaves this page open.
                    DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.read_buy_error);
                }
                break;
        }
        // The base class handler runs after every click, including the ones handled above.
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBookInfo();
    }

}
