/*
 * Drives 图书卡验证 against the stub shop. A trial copy of 1015 is put on the shelf first. Entering a
 * card number and asking for its books starts SelectBookActivity, which must offer both card books
 * because a trial copy does not count as bought. A wrong password leads to a failed result screen
 * whose button closes it. The right one records the purchase on the stub, and the result screen's
 * button opens MainActivity. Building that main screen syncs the shelf until it holds the card's
 * book. ShopTests.next reads the activity each step started, and the shared started array carries
 * it out of the await lambda.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.dao.BookDao;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookCardValidateActivity;
import com.obdera.chinaacc.ebook.shopping.ui.SelectBookActivity;
import com.obdera.chinaacc.ebook.shopping.ui.ValidateResultActivity;
import com.obdera.stub.ShopEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** 图书卡验证: the card's books (a trial book on the shelf among them), a wrong password (retry), a valid card (books to the shelf). */
@RunWith(RobolectricTestRunner.class)
public class BookCardTest {

    @Test
    public void validateCard() throws Exception {
        ShopTests.login();
        // 1015 is on the shelf for a trial, not bought
        Book trial = new Book();
        trial.setBookId("1015");
        // Writes both a book row and a shelf row, the way a trial on the details screen leaves
        // them; the leading 0 stores it as not bought.
        new BookDao(RuntimeEnvironment.getApplication()).insertBook(trial);
        new ShelfDao(RuntimeEnvironment.getApplication()).saveShelfBook(0, ShopTests.UID, "1015", "2024-01-01", null);
        BookCardValidateActivity a = Robolectric.buildActivity(BookCardValidateActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_card_num)).setText("C2024001");

        // Asking for the card's books fetches them, then starts the selection screen with them in
        // the "bookList" extra.
        a.findViewById(R.id.tv_card_books).performClick();
        // A one-element array lets the await lambda hand out the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] started = new Intent[1];
        ShopTests.await(() -> (started[0] = ShopTests.next(a)) != null);
        assertEquals(SelectBookActivity.class.getName(), started[0].getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Book> offered = (ArrayList<Book>) started[0].getSerializableExtra("bookList");
        assertEquals("1015", offered.get(0).getBookId());
        // the card's books, less those bought: both
        SelectBookActivity select = Robolectric.buildActivity(SelectBookActivity.class, started[0]).setup().get();
        // Both card books are offered; the trial copy of 1015 is not removed as if it were bought.
        assertEquals(2, ((ListView) select.findViewById(R.id.lv_select_book)).getAdapter().getCount());

        ((EditText) a.findViewById(R.id.et_card_pwd)).setText("000000");
        // The wrong password still starts ValidateResultActivity, which shows the error text, and
        // its btn_retry simply finishes it.
        a.findViewById(R.id.btn_validate).performClick();
        ShopTests.await(() -> (started[0] = ShopTests.next(a)) != null);
        ValidateResultActivity fail = Robolectric.buildActivity(ValidateResultActivity.class, started[0]).setup().get();
        assertEquals("卡号或密码错误", ((TextView) fail.findViewById(R.id.tv_validate_desc2)).getText().toString());
        fail.findViewById(R.id.btn_retry).performClick();
        assertTrue(fail.isFinishing());

        ((EditText) a.findViewById(R.id.et_card_pwd)).setText("123456");
        // With the correct password the stub records 1016 as bought for the user.
        a.findViewById(R.id.btn_validate).performClick();
        ShopTests.await(() -> (started[0] = ShopTests.next(a)) != null);
        ValidateResultActivity ok = Robolectric.buildActivity(ValidateResultActivity.class, started[0]).setup().get();
        assertEquals("图书已经添加到书架中", ((TextView) ok.findViewById(R.id.tv_validate_desc2)).getText().toString());
        assertTrue(ShopEndpoints.bought(ShopTests.UID).contains("1016"));
        // On success the same btn_retry button leads to MainActivity, the 去书架 path.
        ok.findViewById(R.id.btn_retry).performClick();
        Intent toShelf = ShopTests.next(ok);
        assertEquals(MainActivity.class.getName(), toShelf.getComponent().getClassName());
        // 去书架: the shelf shows the card's books
        Robolectric.buildActivity(MainActivity.class, toShelf).setup();
        ShelfDao dao = new ShelfDao(ok);
        ShopTests.await(() -> dao.getBookIds(ShopTests.UID).contains("1016"));
    }
}
