/*
 * Shows the current account's bookshelf as a pull-to-refresh list and drives each book's download,
 * reading, deletion and erratum updates. Books come from ShelfDao, or, when the shelf has changed
 * and the user is logged in, from UserOrderBookFetcher and then a signed download-path request,
 * after which the list is read back from the database. Every refresh ends in handler message 15,
 * which rebinds the adapter and clears the refresh indicator and loading dialog. DownloadReceiver
 * turns download broadcasts into DownLoadBook states in bookList (0 none, 1 done, 2 downloading, 4
 * paused).
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.ui.dialog.CleanDrawbackFrag;
import com.obdera.chinaacc.ebook.exam.ui.fragment.ExamBaseDialogFragment;
import com.obdera.chinaacc.ebook.permison.PermissionRequester;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;
import com.obdera.chinaacc.ebook.read.record.ReadRecordManager;
import com.obdera.chinaacc.ebook.read.sdk.ReadSdkInitializer;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointActivity;
import com.obdera.chinaacc.ebook.shelf.adapter.BookshelfAdapter;
import com.obdera.chinaacc.ebook.shelf.service.BookDownloadThread;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.service.UserOrderBookFetcher;
import com.obdera.chinaacc.ebook.shelf.dialog.BookOperationDialog;
import com.obdera.chinaacc.ebook.shelf.dialog.ErratumDialog;
import com.obdera.chinaacc.ebook.shelf.download.DownloadManager;
import com.obdera.chinaacc.ebook.shelf.download.DownloadQueue;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.model.BookPopupWindow;
import com.obdera.chinaacc.ebook.shelf.model.BookTipInfo;
import com.obdera.chinaacc.ebook.shelf.entity.Corrigendum;
import com.obdera.chinaacc.ebook.shelf.request.CorrigendumAckSync;
import com.obdera.chinaacc.ebook.shelf.request.CorrigendumSync;
import com.obdera.chinaacc.ebook.shopping.book.BookCoverHolder;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.request.BookKeyRequest;
import com.obdera.chinaacc.ebook.shopping.request.EbookListRequest;
import com.obdera.chinaacc.ebook.shopping.task.DownloadPathSaver;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.shopping.view.CartBadgeHelper;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimatedListAdapter;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description 图书书架
 * 
 */
@SuppressLint("ValidFragment")
public class BookshelfActivity extends Fragment implements View.OnClickListener,
        UserOrderBookFetcher.UserOrderBookListener {
    /**
     * Its pull-down callback calls loadNetData(true), and handler message 15 stops the refresh
     * indicator again.
     */
    private XListView bookListView;// 【书架图书列表】
    /**
     * Replaced as a whole by loadLocalData and loadLocalBooks; the download methods search it by
     * book id and change state on the Book objects it holds, so they only affect books currently
     * loaded.
     */
    private List<Book> bookList;// 图书数据列表
    /**
     * Created once in refreshAdapter; later loads hand it the new list through setBooks.
     */
    private BookshelfAdapter bookAdapter;
    /**
     * Anchor view for the update popup shown by showPopup.
     */
    private RelativeLayout rootLayout;
    /**
     * Registered in onActivityCreated and unregistered in onDestroy through DeviceUtils.
     */
    private DownloadReceiver downloadReceiver;// 【广播接收】
    private IntentFilter receiverFilter;
    /**
     * Created in initData; all shelf, download-record and erratum reads and writes go through it.
     */
    private ShelfDao bookDataManager;// 数据库操作对象
    private ReadRecordManager readRecordManager;// 阅读记录数据管理对象
    /**
     * Shared by showLoading and showUncancelableLoading; whichever call creates it fixes its
     * message and cancelability for the fragment's life.
     */
    private LoadingDialog loadingDialog;// 加载条
    private DownloadManager downloadManager;
    private ErratumDialog erratumDialog;
    private BookPopupWindow popupWindow;
    /**
     * Set by showBookMenu and handed to BookDetailsActivity through BookCoverHolder when the
     * details option is chosen.
     */
    private Bitmap coverBitmap;// 封面图片
    /**
     * Set by showBookMenu and read later by the operation listener and the delete confirmation,
     * which run after the dialogs close.
     */
    private Book selectedBook;// 选中的图书对象
    /**
     * Filled by loadLocalData; showPopup builds its popup from it only the first time.
     */
    private List<BookTipInfo> popupBookList;// 提示更新的图书集合
    private Animation pushAnimation;
    /**
     * Created lazily in onResume; the add-to-cart branch of the operation listener needs it.
     */
    private CartManager cartManager;
    /**
     * Set in onAttach by casting the host and used as the context everywhere, so the host must be
     * a MainActivity.
     */
    MainActivity mainActivity;
    View rootView;

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    String TAG = "BookshelfActivity";

    /**
     * Runs on the main thread. Inside this class only message 15 is sent; the same handler is
     * passed to UserOrderBookFetcher and DownloadPathSaver, so they can post to it as well.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Message 1: offline warning.
                DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                        R.string.please_online_fault);
                break;
            case 15:
                // Message 15 is the common end of every load: rebind the list, end pull-to-refresh
                // and close any loading dialog.
                refreshAdapter();
                bookListView.stopRefresh();
                dismissLoadingDialog();
                break;
            case 30:
                // Message 30 sends pending erratum acknowledgements before reloading.
                syncBookshelf();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    private ImageView fbsButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows every stored book, not only the current account's, when the fragment is visible;
        // onResume then reloads through loadData if the shelf tab is current.
        if (isVisible()) {
            loadLocalBooks();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.debug(TAG, "onActivityCreated");
        // A failed animation load only leaves pushAnimation null; setup continues.
        try {
            pushAnimation = AnimationUtils.loadAnimation(mainActivity,
                    R.anim.push_bottom_in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: initData creates the DAO and download manager, initViews finds
        // bookListView, which initListView then needs, and the receiver comes last so broadcasts
        // find everything in place.
        initData();
        initViews();
        initListView();
        registerDownloadReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogHelper.debug(TAG, "onCreateView");
        // rootView is kept because initViews, run later from onActivityCreated, looks up its
        // children.
        rootView = inflater.inflate(R.layout.my_book_shelf, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void startTipTask() {
        // The query runs off the main thread; onPostExecute shows the dialog back on the main
        // thread.
        LoadTipInfoTask task = new LoadTipInfoTask() {
            @Override
            protected void onPostExecute(Object tipInfo) {
                showCleanTip((Map<String, Object>) tipInfo);
            }
        };
        task.execute();

    }

    protected void showCleanTip(Map<String, Object> tipInfo) {
        // SHOULD_SHOW_TIP is put in both branches of doInBackground, so the unboxing here never
        // meets null. No dialog opens while one is still open or while the host BaseUiActivity
        // reports loading.
        if ((Boolean) (tipInfo.get("SHOULD_SHOW_TIP"))
                && (cleanDialog == null || cleanDialog.isDismissed())
                && !(getActivity() instanceof BaseUiActivity && ((BaseUiActivity) getActivity()).loading)) {
            cleanDialog = new CleanDrawbackFrag(tipInfo);
            cleanDialog.show(getFragmentManager(), "");
        }
    }

    /**
     * Decides whether to offer the mistake-clean tip: only for a non-empty account id and when the
     * last show date stored in AppPreferences is not today.
     */
    public class LoadTipInfoTask extends AsyncTask<Void, Void, Object> {
        @Override
        @SuppressLint("SimpleDateFormat")
        protected Map<String, Object> doInBackground(Void... params) {
            Map<String, Object> result = new HashMap<String, Object>();
            AppPreferences appPreference = AppPreferences.getInstance();
            String lastShowDate = appPreference.getLastShowTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = dateFormat.format(new Date());
            // Both sides use yyyy-MM-dd, so string equality means the same calendar day.
            boolean isShowToday = lastShowDate.equals(currentDate);// 今天是否展示过清理模式提示

            String uid = PageExtra.getAccountId();// 用户id
            if (!isShowToday && !"".equals(uid)) {
                ExamDbHelper dao = new ExamDbHelper();
                // The per-user date may hold a longer timestamp; it is cut to its first ten
                // characters, the yyyy-MM-dd part, before the comparison below.
                String userLastShowDate = dao.getLastShowDate(uid);
                // 所有错题数
                int errorSum = dao.getMistakeCount("QZ_MEMBER_MIS_QUES", uid,
                        null);// 数据库操作
                // errorSum counts every recorded mistake (null date argument); lastErrorSum is the
                // same count queried with the user's last show date.
                int lastErrorSum = dao.getMistakeCount("QZ_MEMBER_MIS_QUES",
                        uid, userLastShowDate);
                if (userLastShowDate != null && userLastShowDate.length() >= 10) {
                    userLastShowDate = userLastShowDate.substring(0, 10);
                }
                // True when either count is non-zero and the user's date is not today. Example:
                // errorSum 0, lastErrorSum 3 and a date from an earlier day gives true; both
                // counts 0 gives false.
                result.put("SHOULD_SHOW_TIP", ((errorSum != 0)
                        || (lastErrorSum != 0))
                        && !dateFormat.format(new Date()).equals(userLastShowDate));
                // The counts and the date reach CleanDrawbackFrag through this map.
                result.put("ERROR_SUM", errorSum);
                result.put("LAST_ERROR_SUM", lastErrorSum);
                result.put("LAST_SHOW_DATE", userLastShowDate);
            } else {
                result.put("SHOULD_SHOW_TIP", false);
            }
            return result;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.error("BookshelfActivity", "onResume");
        // Work happens only while the shelf tab (index 1) is current, so resuming the host on
        // another tab does not reload the shelf.
        if (mainActivity == null || mainActivity.getCurrentTab() == 1) {
            loadData();
            // After two seconds the update popup appears unless it was already shown once (tracked
            // in AppPreferences) or the sliding menu is open; onDestroy removes this pending
            // runnable.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!AppPreferences.getInstance().isCloseDialogShown()
                            && !mainActivity.getSlidingMenu().isMenuShowing()) {
                        showPopup();
                    }
                }
            }, 2000);
            if (cartManager == null) {
                cartManager = new CartManager(mainActivity);
            }
        }
    }

    private void initListView() {

        // Pull-down always goes to the network; load-more is disabled in initViews, so its
        // callback stays empty.
        bookListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                LogHelper.error("BookshelfActivity", "onRefresh");
                loadNetData(true);
            }

            @Override
            public void onLoadMore() {
            }

        }, 500);
    }

    private void initViews() {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root);
        bookListView = (XListView) rootView.findViewById(R.id.bookshelf_list);
        fbsButton = (ImageView) rootView.findViewById(R.id.iv_fbs);
        fbsButton.setOnClickListener(this);
        // Only pull-down refresh is enabled; the footer hint and image are hidden.
        bookListView.setPullRefreshEnable(true);
        bookListView.setPullLoadEnable(false);
        bookListView.setFootHintViewVisi(View.GONE);
        bookListView.setImgVisibility(View.GONE);

    }

    private void initData() {
        // These objects must exist before initViews wires listeners, since refresh, clicks and
        // broadcasts all use them.
        bookDataManager = new ShelfDao(mainActivity);
        bookList = new ArrayList<Book>();
        popupBookList = new ArrayList<BookTipInfo>();
        readRecordManager = new ReadRecordManager();
        downloadManager = DownloadManager.getInstance(mainActivity);

    }

    private void loadData() {
        // A network load needs both a login and a pending shelf change; otherwise the database
        // copy is shown.
        boolean isLogin = PageExtra.isLoggedIn();
        boolean isShelfChanged = PageExtra.isShelfChanged(); // 书架是否有更新
        if (isLogin && isShelfChanged) {
            loadNetData(false);
        } else {
            loadLocalData();
        }
        // The change flag is cleared even when not logged in, and the shop list is refreshed so
        // its purchased marks follow the shelf.
        if (isShelfChanged) {
            PageExtra.setShelfChanged(false);
            // 书城列表的"已购买"也随之更新（注销后为未登录的列表）
            mainActivity.bookShelfFragment.refreshShop();
        }
    }

    /**
     * 从网络加载书籍信息 判断是否可以联网,如果可以就联网加载数据,否则从本地数据库加载数据
     */
    private void loadNetData(boolean isRefresh) {
        LogHelper.error("BookshelfActivity", "fillNet");
        boolean isOnline = NetworkUtil.isNetworkAvailable(mainActivity);
        if (isOnline) {
            // A pull refresh shows the list's own indicator; other loads show the loading dialog.
            // Message 15 clears either one.
            if (isRefresh) {
                bookListView.startRefresh();
            } else {
                showLoading("加载中...");
            }
            fetchBookList();
        } else {
            // Offline falls back to the database and still warns.
            loadLocalData();
            DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                    R.string.please_online_fault);
        }
    }

    /**
     * 从本地数据库加载书籍信息
     */
    private void loadLocalData() {
        LogHelper.error("dmh", "fillData");
        // Both lists are read for the current account; posting message 15 instead of calling
        // refreshAdapter directly lets the adapter update run on the main thread.
        popupBookList = bookDataManager.getUpdateTips(PageExtra.getAccountId());
        bookList = bookDataManager.getBooks(PageExtra.getAccountId());
        handler.sendEmptyMessage(15);
    }

    private void loadLocalBooks() {
        // Unlike loadLocalData this reads all books, not only the current account's, and refreshes
        // at once without touching the loading dialog or refresh indicator.
        bookList = bookDataManager.getAllBooks();
        refreshAdapter();
    }

    private void refreshAdapter() {
        // The adapter is built once and wrapped in AnimatedListAdapter; after that only its book
        // list is swapped.
        if (bookAdapter == null) {
            bookAdapter = new BookshelfAdapter(mainActivity, bookList, this);
            AnimaListAdapter animaAdapter = new AnimatedListAdapter(
                    bookAdapter);
            animaAdapter.setListView(bookListView);
            bookListView.setAdapter(animaAdapter);
        } else {
            bookAdapter.setBooks(bookList);
        }
        // Each refresh with at least one book starts a new tip task; showCleanTip keeps a second
        // dialog from stacking.
        if(bookList != null && bookList.size()!=0){
            startTipTask();
        }

    }

    /**
     * 【图书点击事件】 [如果没有下载则进入下载阶段] [如果已经下载完毕则进入阅读页面]
     * 
     * @param book
     */
    public void onBookItemClick(Book book) {
        PermissionRequester.request(mainActivity, new PermissionCallback() {
            @Override
            public void onGranted() {
            }
            @Override
            public void onDenied() {
            }
        }, getString(R.string.permission_storeage_title), getString(R.string.permission_storeage_content), "android.permission.WRITE_EXTERNAL_STORAGE");
        // Decision order: missing book, package (listNum neither empty nor "1"), presale (bookOos
        // 1), then purchased books by download state; books not bought open straight in the
        // reader.
        if (book == null) {
            DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                    R.string.book_shelf_book_null);
            LogHelper.debug(TAG, "图书信息获取失败 请重试");
        } else if (StringUtil.isEmpty(book.getListNum())
                || "1".equals(book.getListNum())) {// 无套餐或者有套餐时
            if ("1".equals(String.valueOf(book.getBookOos()))) {
                // 预售图书不能阅读
                DeviceUtils.showTip(mainActivity, R.drawable.tips_smile,
                        R.string.book_oos_tip);
                LogHelper.debug(TAG,
                        "您好，此书为预售书籍,尚未发布哦, 相关动态请及时关注官网");
            } else {
                // isBuy 1 means purchased; only purchased books need a local download before
                // reading.
                boolean isPurchase = book.getIsBuy() == 1;
                // 已购买的图书需要下载后阅读
                if (book.getDownLoadBook() != null && isPurchase) {
                    // Without a download path no download can start, so the user is told to
                    // restart the app.
                    if (StringUtil.isEmpty(book.getDownLoadBook().getDownLoadPath())) {
                        Toast.makeText(mainActivity,
                                "该图书下载地址获取失败, 请重新进入程序尝试下载", Toast.LENGTH_LONG).show();
                        LogHelper.debug(TAG,
                                "该图书下载地址获取失败, 请重新进入程序尝试下载");
                    } else {
                        // State 0 starts, 1 opens the reader, 2 pauses the running download, 4
                        // resumes; any other value does nothing.
                        switch (book.getDownLoadBook().getLoadState()) {
                        case 0:
                            LogHelper.debug("BookshelfActivity", "没有下载");
                            downloadBook(book, 0);
                            break;
                        case 1:
                            LogHelper.debug("BookshelfActivity",
                                    "图书已经下载完成 点击进入阅读界面");
                            openReadActivity(book.getBookId(), book.getBookName(), isPurchase);
                            break;
                        case 2:
                            LogHelper.debug("BookshelfActivity", "下载中");
                            pauseBook(book.getBookId());
                            DeviceUtils.showTip(mainActivity,
                                    R.drawable.tips_warning,
                                    R.string.bookshelf_pause);
                            break;
                        case 4:
                            LogHelper.debug("BookshelfActivity", "继续下载");
                            downloadBook(book, 4);
                            break;
                        default:
                            break;
                        }
                    }

                } else if (book.getDownLoadBook() == null && isPurchase) {
                    // A purchased book with no download record can be neither downloaded nor read
                    // from here.
                    Toast.makeText(mainActivity,
                            "该图书下载地址获取失败, 请重新进入程序", Toast.LENGTH_LONG).show();
                    LogHelper.debug(TAG, "该图书下载地址失败, 请重新进入程序");
                } else {
                    StatisticsUtil.onEventSHUJIA_SD_ID(mainActivity);
                    // Books not bought skip all download checks and open the reader with isBuy
                    // false.
                    openReadActivity(book.getBookId(), book.getBookName(), isPurchase);
                }
            }
        } else {
            DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                    R.string.book_shelf_click_taocan);
            LogHelper.debug(TAG, "套餐不能进行相关操作");
        }
    }

    public void showBookMenu(Book book, Bitmap coverBitmap) {
        // Both are stored because the operation listener fires later, from the dialog.
        selectedBook = book;
        this.coverBitmap = coverBitmap;
        BookOperationDialog operationDialog = new BookOperationDialog(mainActivity, selectedBook.getBookName(),
                selectedBook.getIsBuy());
        operationDialog.setOperationListener(bookOperationListener);
        // If showing fails, only the stack trace is printed and no menu appears.
        try {
            operationDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载操作，判断是否为Wifi，不是wifi则弹框提示继续下载与否
     * 
     * @param book
     * @param state
     */
    private void downloadBook(Book book, final int state) {
        // The id is copied into a final local so the dialog callback can still use it.
        final String bookId = book.getBookId();
        // The WiFi prompt appears only off WiFi with a path set; a null path skips it. Only states
        // 0 (start) and 4 (resume) lead to any action.
        boolean isWifiConnect = NetworkUtil.isWifi(getContext());
        // 不是WiFi环境时询问用户是否继续下载
        if (isWifiConnect || book.getDownLoadBook().getDownLoadPath() == null) {
            if (state == 0) {
                LogHelper.debug("BookshelfActivity", "没有下载");
                startBookDownload(book.getBookId());
            } else if (state == 4) {
                LogHelper.debug("BookshelfActivity", "继续下载");
                resumeBookDownload(book.getBookId());
            }
        } else {
            // The confirm callback repeats the same start-or-resume choice once the user agrees;
            // cancel and dismiss do nothing.
            ExamBaseDialogFragment examBaseDialogFragment = new ExamBaseDialogFragment();
            examBaseDialogFragment.setTitle("温馨提示", 0);
            examBaseDialogFragment.setMessage("当前为非WiFi环境，是否继续下载？", 0);
            examBaseDialogFragment.setConfirmText("确定", 0);
            examBaseDialogFragment.setCancelText("取消", 0);

            examBaseDialogFragment
                    .setCallback(new ExamBaseDialogFragment.DialogCallback() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onConfirm() {
                            if (state == 0) {
                                LogHelper.debug("BookshelfActivity", "没有下载");
                                startBookDownload(bookId);
                            } else if (state == 4) {
                                LogHelper.debug("BookshelfActivity", "继续下载");
                                resumeBookDownload(bookId);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

            examBaseDialogFragment.show(getFragmentManager(),
                    "checkNoWfifDownDialog");

        }

    }

    /**
     * Kept so showCleanTip can tell whether a tip dialog is still open.
     */
    CleanDrawbackFrag cleanDialog;

    /**
     * <br>
     * * 图书界面的点击回调函数
     */
    BookOperationDialog.OperationListener bookOperationListener = new BookOperationDialog.OperationListener() {
        // Flags from BookOperationDialog: 10 details, 11 cart, 12 delete. All act on selectedBook
        // as set by showBookMenu.
        @Override
        public void onOperation(int flag) {
            if (10 == flag) {
                StatisticsUtil.onEventSC_TSXQ(mainActivity);
                Intent intent = new Intent(mainActivity,
                        BookDetailsActivity.class);
                // This sets listNum on the selected Book object itself before it goes into the
                // intent.
                selectedBook.setListNum("1");
                intent.putExtra("book", selectedBook);
                // The cover bitmap travels through the static BookCoverHolder field rather than
                // the intent.
                BookCoverHolder.coverBitmap = coverBitmap;
                startActivity(intent);
            } else if (11 == flag) {
                // Purchased books only get a tip; otherwise a login is required, the book is added
                // to the cart if absent, and the cart screen opens either way.
                if (selectedBook.getIsBuy() == 1) {
                    DeviceUtils.showTip(mainActivity, R.drawable.tips_smile,
                            R.string.book_shoping_success);
                } else {
                    if (!PageExtra.isLoggedIn()) {
                        DeviceUtils.showTip(mainActivity, R.drawable.tips_smile,
                                R.string.book_shoping_login);
                    } else {
                        // cartManager is created in onResume, so this branch relies on onResume
                        // having run.
                        if (!cartManager.isInCart(selectedBook.getBookId())) {
                            CartBadgeHelper.addToCart(mainActivity,
                                    selectedBook.getBookId(), selectedBook.getBookName(),
                                    selectedBook.getBookPrice(), selectedBook.getBookInitPrice(),
                                    selectedBook.getBookUrl());
                        }
                        Intent intent = new Intent(mainActivity, HasSelectedActivity.class);
                        startActivity(intent);
                    }
                }
            } else if (12 == flag) {
                confirmDeleteBook();
            }
        }
    };

    /**
     * * 删除图书的时候需要确认一下
     */
    protected void confirmDeleteBook() {
        ExamBaseDialogFragment examBaseDialogFragment = new ExamBaseDialogFragment();
        examBaseDialogFragment.setTitle("删除提示", 0);
        examBaseDialogFragment.setMessage("删除后 书籍相关的高亮等数据也会被清除 确定删除吗？",
                0);
        examBaseDialogFragment.setConfirmText("确定", 0);
        examBaseDialogFragment.setCancelText("取消", 0);

        examBaseDialogFragment
                .setCallback(new ExamBaseDialogFragment.DialogCallback() {
                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onConfirm() {
                        // The uncancelable dialog blocks the UI while the deletion is set up.
                        showUncancelableLoading("请稍候...");
                        // Pausing first stops a running download before its records and files are
                        // removed.
                        if (selectedBook.getDownLoadBook() != null) {
                            // 如果正在下载, 先停止该图书的下载
                            pauseBook(selectedBook.getBookId());
                        }
                        // The status is written on the UI thread before the reload below, while
                        // record and file removal run in background threads and may finish after
                        // it.
                        bookDataManager.updateBookStatus(PageExtra.getAccountId(), selectedBook.getBookId(),
                                0);
                        // the threads keep this book, even if another book's menu is opened meanwhile
                        final Book book = selectedBook;
                        // The order is download entry, download record, then reading records and
                        // files in a further thread started by removeBookFiles.
                        new Thread(new Runnable() {
                            public void run() {
                                downloadManager.deleteDownload(book.getDownLoadBook());
                                bookDataManager.deleteDownloadRecord(book.getBookId());
                                removeBookFiles(book);
                            }
                        }).start();
                        // Reload and dismissal happen right away, without waiting for the
                        // background deletion.
                        loadLocalData();
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onCancel() {

                    }
                });

        examBaseDialogFragment.show(getFragmentManager(), "sureDeleteDialog");

    }

    /**
     * 【初始化提示更新的弹窗】
     */
    private void showPopup() {
        // Does nothing without update tips. The popup is built once from the list as it was then;
        // later calls reuse it and return early while it is showing.
        if (popupBookList != null && popupBookList.size() > 0) {
            if (popupWindow == null) {
                popupWindow = new BookPopupWindow(mainActivity, popupBookList,
                        PageExtra.getAccountId());
                popupWindow.setFocusable(true);
                // A background drawable is set so touches outside can dismiss the popup.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
            } else if (popupWindow.isShowing()) {
                return;
            }
            popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // Marks the popup as shown, which onResume checks before scheduling it again.
            AppPreferences.getInstance().markCloseDialogShown();
        }
    }

    /**
     * 从网络请求数据 判断只有当网络能够访问的时候,才进行数据的请求, 否则显示提示信息
     */
    private void fetchBookList() {
        // Results come back through onBooksLoaded or onError on this fragment.
        if (NetworkUtil.isNetworkAvailable(mainActivity)) {
            UserOrderBookFetcher bookFetcher = new UserOrderBookFetcher(
                    mainActivity, "BookshelfActivity", handler);
            bookFetcher.setResultListener(this);
            bookFetcher.fetch();
        } else {
            DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                    R.string.please_online_fault);
        }
    }

    /**
     * 获取下载地址
     * 
     * @param bookIds
     */
    private void fetchDownloadPaths(String bookIds) {
        LogHelper.error("BookshelfActivity", "bookids :" + bookIds);
        // Input is the comma-terminated list from onBooksLoaded. Example: "12,34," is sent as
        // "12,34"; an empty string (no purchased books) goes straight to the database.
        if (!StringUtil.isEmpty(bookIds) && bookIds.endsWith(",")) {
            requestDownloadPaths(bookIds.substring(0, bookIds.length() - 1));
        } else {
            loadLocalData();
        }
    }

    /**
     * 【请求图书的下载地址】
     * 
     * @param bookIds
     */
    private void requestDownloadPaths(String bookIds) {
        if (NetworkUtil.isNetworkAvailable(mainActivity)) {
            // pkey is the hash of uid, ids, the formatted date and the AppUrls key joined in that
            // order; uid, ids and date are also sent as plain parameters beside it.
            String uid = PageExtra.getAccountId();
            String date = DateUtils.formatDate(new Date());
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(uid);
            keyBuilder.append(bookIds);
            keyBuilder.append(date);
            keyBuilder.append(AppUrls.getSecretKey());
            String pkey = HashUtil.hash(keyBuilder.toString());
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("pkey", pkey);
            paramsMap.put("time", date);
            paramsMap.put("uid", uid);
            paramsMap.put("ebookIDs", bookIds);
            String url = AppUrls.getBaseUrl() + ApiConstants.DOWNLOAD_PATH_URL;
            url = StringUtil.buildUrl(url, paramsMap);
            LogHelper.debug("DownLoadPathRequest", "url = " + url);
            // The request goes on the app-wide Volley queue; results arrive at pathSuccessListener
            // or pathErrorListener.
            BaseApplication
                    .getInstance()
                    .getRequestQueue()
                    .add(new EbookListRequest(url, pathSuccessListener,
                            pathErrorListener));
        } else {
            DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                    R.string.please_online_fault);
        }
    }

    /**
     * A non-empty result is saved by DownloadPathSaver on a worker thread that gets the handler;
     * an empty list only reloads local data.
     */
    Response.Listener<List<DownLoadBook>> pathSuccessListener = new Response.Listener<List<DownLoadBook>>() {
        @Override
        public void onResponse(List<DownLoadBook> downLoads) {
            LogHelper.error("pathSuccessListener", "pathSuccessListener");
            if (downLoads != null && downLoads.size() > 0) {
                LogHelper.debug("pathSuccessListener", "list.size = "
                        + downLoads.size());
                new Thread(new DownloadPathSaver(mainActivity, handler,
                        downLoads, PageExtra.getAccountId())).start();
            } else {
                loadLocalData();
            }
        }
    };

    /**
     * On failure the shelf still loads from the database, just without fresh paths.
     */
    Response.ErrorListener pathErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogHelper.error(TAG, "pathErrorListener");
            DeviceUtils.showTip(mainActivity, R.drawable.tips_error,
                    R.string.book_download_fault);
            loadLocalData();
        }
    };

    /**
     * 开始下载书籍
     */
    private void startBookDownload(final String bookId) {

        boolean isOnline = NetworkUtil.isNetworkAvailable(mainActivity);
        if (isOnline) {

            // Every matching book is marked downloading (2) and queued; message 15 is posted once
            // afterward, even when no id matched.
            if (bookList != null && !bookList.isEmpty()) {
                for (Book book : bookList) {

                    if (bookId != null && bookId.equals(book.getBookId())) {
                        book.getDownLoadBook().setLoadState(2);
                        // getDownLoadBook is used without a check, so only ids of books with a
                        // download record may be passed, as onBookItemClick ensures.
                        downloadManager.startDownload("", book.getDownLoadBook(),
                                0);
                    }
                }
                handler.sendEmptyMessage(15);
            }
        } else {
            // runOnUiThread keeps the tip on the main thread whichever thread calls this.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                            R.string.please_online_fault);
                }
            });
        }
    }

    /**
     * 暂停一本图书下载
     */
    private void pauseBook(final String bookId) {
        // Online only: matching books go to paused (4) with one refresh posted per match. Offline
        // the state stays as it was and only a tip shows.
        boolean isOnline = NetworkUtil.isNetworkAvailable(mainActivity);
        if (isOnline) {
            if (bookList != null && !bookList.isEmpty()) {
                for (Book book : bookList) {
                    if (bookId != null && bookId.equals(book.getBookId())) {
                        book.getDownLoadBook().setLoadState(4);
                        downloadManager.pauseDownload("", book.getDownLoadBook());
                        handler.sendEmptyMessage(15);
                    }
                }
            }
        } else {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                            R.string.please_online_fault);
                }
            });
        }
    }

    /**
     * * 继续下载一本图书 【暂停之后要继续下载】 * @param bookId
     */
    private void resumeBookDownload(final String bookId) {
        // Same pattern as startBookDownload, but marks books 2 and calls resumeDownload.
        boolean isOnline = NetworkUtil.isNetworkAvailable(mainActivity);
        if (isOnline) {
            if (bookList != null && !bookList.isEmpty()) {
                for (Book book : bookList) {
                    if (bookId != null && bookId.equals(book.getBookId())) {
                        book.getDownLoadBook().setLoadState(2);
                        downloadManager.resumeDownload("", book.getDownLoadBook(),
                                0);
                    }
                }
                handler.sendEmptyMessage(15);
            }
        } else {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.showTip(mainActivity, R.drawable.tips_warning,
                            R.string.please_online_fault);
                }
            });
        }
    }

    /**
     * Every id the manager lists as downloading is marked paused (4) in bookList, so after command
     * 0 the list shows them paused before startQueue runs.
     */
    private void restoreDownloads() {
        for (String bookId : downloadManager.getDownloadingIds()) {
            setBookState(bookId, 4);
        }
        handler.sendEmptyMessage(15);
    }

    /**
     * * 解压失败时重置图书的下载状态
     * 
     * @param bookId
     * @return
     */
    private DownLoadBook resetBookState(String bookId) {
        // Returns the first matching DownLoadBook after setting it to 0, or null when the id is
        // empty, the list is empty or nothing matches.
        DownLoadBook downloadBook = null;
        if (!StringUtil.isEmpty(bookId) && !bookList.isEmpty()) {
            for (Book book : bookList) {
                if (bookId.equals(book.getBookId())) {
                    book.getDownLoadBook().setLoadState(0);
                    downloadBook = book.getDownLoadBook();
                    break;
                }
            }
        }
        return downloadBook;
    }

    /** 图书数据从网络请求成功 **/
    @Override
    public void onBooksLoaded(List<Book> books, List<Book> newBooks) {
        // Only purchased books (isBuy 1) go into the id list, each followed by a comma: ids 12 and
        // 34 give "12,34,". An empty or missing list goes to the database.
        if (books != null && books.size() > 0) {
            // 取出已购买图书的id
            StringBuilder bookidsBuffer = new StringBuilder();
            for (Book book : books) {
                if (1 == book.getIsBuy()) {
                    bookidsBuffer.append(book.getBookId()).append(",");
                }
                LogHelper.info("BookShelfTag", "book " + book.getBookId() + " url = "
                        + book.getBookUrl());
            }

            fetchDownloadPaths(bookidsBuffer.toString());
        } else {
            loadLocalData();
        }
    }

    /**
     * 【请求书籍失败】 [从本地数据库 加载数据]
     */
    @Override
    public void onError(String errorMessage) {
        // After the error tip the shelf still appears from the database.
        DeviceUtils.showTip(mainActivity, R.drawable.tips_error,
                R.string.book_info_error);
        loadLocalData();
    }

    /**
     * Code "2" means corrigenda came back, and they fill the dialog made in startErratumDownload;
     * any other code only logs msg. The loading dialog closes either way.
     */
    CorrigendumSync.CorrigendumCallback corrigendumCallback = new CorrigendumSync.CorrigendumCallback() {
        @Override
        public void onResult(String code, String msg, List<Corrigendum> corrigendums) {
            if ("2".equals(code)) {
                LogHelper.error("dmh", "获取到了数据");
                erratumDialog.setCorrigendums(corrigendums);
                erratumDialog.show();
            } else {
                LogHelper.error("dmh", msg);
            }
            dismissLoadingDialog();
        }
    };

    /**
     * * 在新线程中删除图书的阅读记录和文件
     */

    private void removeBookFiles(final Book selectedBook) {
        // Runs in its own thread; when reached from confirmDeleteBook this is a thread started
        // from another background thread.
        new Thread() {
            public void run() {
                readRecordManager.deleteRecords(PageExtra.getAccountId(),
                        selectedBook.getBookId());
                DeviceUtils.removeBookFile(selectedBook);
                ReadSdkInitializer.getInstance().loadBook(selectedBook.getBookId() + PageExtra.getAccountId(), null);
            }
        }.start();
    }

    /**
     * If the dialog already exists, its first message is kept and str is ignored.
     */
    public void showLoading(String str) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mainActivity, str,
                    android.R.style.Theme_Translucent_NoTitleBar);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void registerDownloadReceiver() {
        // Receiver and filter are built once; onDestroy unregisters through DeviceUtils.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            receiverFilter = new IntentFilter();
            // The only action listened for; the command and its data come in the extras.
            receiverFilter.addAction("com.obdera.frame.downloadUpdate");
        }
        try {
            mainActivity.registerReceiver(downloadReceiver, receiverFilter);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * * 下载广播接收者 * * * 【根据Cmd的不同的标记来进行不同的逻辑】 *
     */

    public class DownloadReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the cmd extra: 0 restore and start the queue, 5 progress, 6 unzipping, 7
         * unzip failure, 8 finished, -1 download failure. It runs on the main thread, so it
         * touches bookList and the adapter directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to -1 for cmd and 0 for the rest, so an intent without cmd is
            // handled as a download failure.
            int cmd = intent.getIntExtra("cmd", -1);
            String bookId = intent
                    .getStringExtra("bookid");
            int percent = intent.getIntExtra(
                    "percent", 0);
            long size = intent.getLongExtra("size", 0);
            long downloadSize = intent.getLongExtra(
                    "downloadSize", 0);
            switch (cmd) {
            case 0:
                // Existing downloads are shown as paused first, then the queue is started.
                restoreDownloads();
                downloadManager.startQueue();
                break;
            case 5:
                LogHelper.error(getClass().getSimpleName(), "下载进度：：" + percent);
                // 某一本图书下载的百分比进度发生了改变
                bookAdapter.updateProgress(bookId, percent);
                updateBookProgress(bookId, 2,
                        downloadSize, size);
                break;
            case 6:
                LogHelper.error(TAG,
                        "DownloadBroadcastCMDConstants::解压中");
                break;
            case 7:
                LogHelper.error(TAG,
                        "DownloadBroadcastCMDConstants::文件解压失败");
                // 将图书恢复原始状态
                setBookState(bookId, 0);
                // Unzip failure returns the book to state 0 and removes its download entry, record
                // and manager slot, so the next tap starts over.
                downloadManager.deleteDownload(resetBookState(bookId));
                bookDataManager.deleteDownloadRecord(bookId);
                downloadManager.removeDownload(bookId);
                handler.sendEmptyMessage(15);
                break;
            case 8:
                // 至此, 一本图书解压完毕
                LogHelper.error(TAG,
                        "DownloadBroadcastCMDConstants::下载完成");
                // Completed: the book leaves the manager, the DAO stores today as its time, and
                // state 1 makes the next tap open the reader.
                downloadManager.removeDownload(bookId);
                bookDataManager.updateBookTime(bookId, DateUtils.today());
                setBookState(bookId, 1);
                handler.sendEmptyMessage(15);
                break;
            case -1:
                LogHelper.error(TAG,
                        "DownloadBroadcastCMDConstants::下载失败");
                // The queue's current book is paused before the state is decided.
                try {
                    // 下载出现错误的时候, 重置图书的下载状态
                    downloadManager.pauseDownload("", DownloadQueue.getCurrentBook());
                    // Example: downloadSize 0 resets to 0 and drops the record; downloadSize 1024
                    // keeps state 4 so the next tap resumes.
                    if (downloadSize == 0) {
                        setBookState(bookId, 0);
                        bookDataManager.deleteDownloadRecord(bookId);
                    } else {
                        setBookState(bookId, 4);
                    }
                    downloadManager.removeDownload(bookId);
                    handler.sendEmptyMessage(15);
                    DeviceUtils.showTip(context, R.drawable.tips_error,
                            R.string.service_error);
                } catch (Exception e) {
                    // Any exception here is only printed, skipping the remaining steps.
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * 设置改变某一本图书下载的状态
     * 
     * @param bookId
     * @param bookState
     */
    private void setBookState(String bookId, int bookState) {
        // Every match is updated; an exception, such as from a book without a DownLoadBook, ends
        // the loop and is only printed.
        try {
            if (!StringUtil.isEmpty(bookId) && bookList != null
                    && !bookList.isEmpty()) {
                for (Book book : bookList) {
                    if (bookId.equals(book.getBookId())) {
                        book.getDownLoadBook().setLoadState(bookState);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the reader with id, name and purchase flag, then tells the DAO the book was opened.
     */
    public void openReadActivity(String bookId, String bookName, boolean isBuy) {
        Intent intent = new Intent(mainActivity, ReadActivity.class);

        intent.putExtra("bookId", bookId);
        intent.putExtra("isBuy", isBuy);
        intent.putExtra("bookName", bookName);
        startActivity(intent);
        bookDataManager.markBookRead(bookId);
    }
        /**
         * 更新某一本图书下载的进度
         * 
         * @param bookId
         * @param bookState
         * @param downloadSize
         * @param size
         */
    private void updateBookProgress(String bookId, int bookState,
            long downloadSize, long size) {
        // Only byte counts are stored here; the percentage goes to the adapter in the receiver.
        try {
            if (!StringUtil.isEmpty(bookId) && bookList != null
                    && !bookList.isEmpty()) {
                for (Book book : bookList) {
                    if (bookId.equals(book.getBookId())) {
                        book.getDownLoadBook().setDownLoadSize(downloadSize);
                        book.getDownLoadBook().setFileSize(size);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.debug(TAG, "onPause");
        if (mainActivity.getCurrentTab() != 1) {
        }
    }

    @Override
    public void onClick(View v) {
        // Only the iv_fbs button is wired to this listener.
        Intent intent = null;
        switch (v.getId()) {
        case R.id.iv_fbs:
            StatisticsUtil.onEventSHUJIA_FBS_ID(mainActivity);
            intent = new Intent(mainActivity, SearchPointActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.debug(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.debug(TAG, "onDestroy");
        // Clearing all handler callbacks also drops the delayed popup runnable posted in onResume.
        DeviceUtils.unregisterReceiver(mainActivity, downloadReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    public void startErratumDownload(String bid, String bookName, String imageUrl,
            String erratumTime) {
        // Both id and name are required; otherwise an error tip shows and no loading dialog opens.
        if (StringUtil.isEmpty(bid) || StringUtil.isEmpty(bookName)) {
            DeviceUtils.showTip(mainActivity, R.drawable.tips_error,
                    R.string.book_shelf_erratum_abnormal);
            return;
        }
        showUncancelableLoading("正在加载, 请稍候");
        // A new dialog is made on each call and kept in erratumDialog, which corrigendumCallback
        // shows once data arrives.
        erratumDialog = new ErratumDialog(mainActivity, bid, bookName, imageUrl);
        erratumDialog.setClickListener(erratumChoiceListener);

        CorrigendumSync dSync = new CorrigendumSync(mainActivity, bid,
                erratumTime, corrigendumCallback);
        dSync.fetchCorrigendum();

    }

    /**
     * Last step of the erratum chain and always closes the loading dialog. Code "1" stores the
     * erratum time from AppPreferences, clears the erratum flag, records the update for the
     * account and reloads; other codes, including the "0" sent by requestBookKey on failure, show
     * an error.
     */
    BookDownloadThread.BookSyncResultListener erratumCallback = new BookDownloadThread.BookSyncResultListener() {

        @Override
        public void onResult(String code, String msg, String bid) {
            dismissLoadingDialog();
            if ("1".equals(code)) {
                DeviceUtils.showTip(mainActivity, R.drawable.tips_smile,
                        R.string.book_shelf_erratum_success);
                bookDataManager.updateBookTime(bid, AppPreferences.getInstance()
                        .getBookShelfErratum());
                bookDataManager.updateErratumFlag(bid, "0");
                bookDataManager.markErratumUpdated(PageExtra.getAccountId(), bid);
                loadLocalData();
            } else {
                DeviceUtils.showTip(mainActivity, R.drawable.tips_error,
                        R.string.book_shelf_erratum_error);
            }
        }

    };

    /**
     * Reached through handler message 30. Pending updates for the account are acknowledged first;
     * the shelf reloads whatever the outcome, and at once when nothing is pending.
     */
    public void syncBookshelf() {
        String uid = PageExtra.getAccountId();
        Map<String, String> updateResult = bookDataManager.getErratumUpdates(uid);
        if (updateResult != null && !updateResult.isEmpty()) {
            CorrigendumAckSync ackSync = new CorrigendumAckSync(mainActivity,
                    updateResult, new CorrigendumAckSync.SyncCallback() {

                        @Override
                        public void onSyncResult(String code, String msg) {
                            // Success only logs; failure shows the returned message.
                            if ("1".equals(code)) {
                                LogHelper.error("dmh", msg);
                            } else {
                                ToastUtil.show(mainActivity, msg);
                            }
                            loadLocalData();
                        }
                    });
            ackSync.syncCorrigendum();
        } else {
            loadLocalData();
        }
    }

    ErratumDialog.ErratumClickListener erratumChoiceListener = new ErratumDialog.ErratumClickListener() {

        @Override
        public void onErratumChoice(String value, String bid) {
            // Value "1" means update now; anything else only logs.
            if ("1".equals(value)) {
                LogHelper.error("dmh", "点击立即更新");
                showUncancelableLoading("正在为您下载勘误，请稍后。");
                List<Corrigendum> corrigendums = bookDataManager.getCorrigendums(
                        PageExtra.getAccountId(), bid);
                // Without stored corrigenda the dialog closes with an error and no key request is
                // sent.
                if (corrigendums == null || corrigendums.isEmpty()) {
                    dismissLoadingDialog();
                    DeviceUtils.showTip(mainActivity, R.drawable.tips_error,
                            R.string.book_shelf_erratum_abnormal);
                    return;
                }
                requestBookKey(bid, corrigendums);
            } else {
                LogHelper.error("dmh", "点击取消更新");
            }
        }
    };

    private void requestBookKey(final String book_id, final List<Corrigendum> corrigendums) {
        // pkey here is the hash of book id, date and the AppUrls key, without the uid, which is
        // still sent as a parameter.
        String date = DateUtils.formatDate(new Date());
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(book_id).append(date)
                .append(AppUrls.getSecretKey());
        String pkey = HashUtil.hash(keyBuilder.toString());
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("pkey", pkey);
        paramsMap.put("time", date);
        paramsMap.put("ebookid", book_id);
        paramsMap.put("uid", PageExtra.getAccountId());
        String url = AppUrls.getBaseUrl() + ApiConstants.BOOK_KEY_URL;
        url = StringUtil.buildUrl(url, paramsMap);
        BaseApplication.getInstance().getRequestQueue()
                .add(new BookKeyRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response must mention "code", parse as JSON, carry code "1" and a
                        // non-empty key; every other case falls through to the failure call below.
                        if (StringUtil.isNotEmpty(response)
                                && response.contains("code")) {
                            try {
                                JSONObject resJson = new JSONObject(
                                        response);
                                String code = resJson
                                        .getString("code");
                                if ("1".equals(code)) {
                                    String key = resJson
                                            .getString("key");
                                    if (key == null || "".equals(key)) {
                                        erratumCallback.onResult("0", null, book_id);
                                        return;
                                    }
                                    // bookKey joins the first and last four characters. Example:
                                    // key "ABCDEFGHIJ" gives "ABCDGHIJ"; a key shorter than four
                                    // characters throws, is caught and ends as a failure.
                                    String bookKey = key.substring(0, 4)
                                            + key.substring(
                                                    key.length() - 4,
                                                    key.length());
                                    LogHelper.error("dmh", "获取到的key");
                                    // The thread reports through erratumCallback, which closes the
                                    // loading dialog.
                                    BookDownloadThread dt = new BookDownloadThread(
                                            book_id, bookKey);
                                    dt.setResultListener(erratumCallback);
                                    dt.addCorrigendums(corrigendums);
                                    // Returning here skips the failure call below; the thread's
                                    // own result finishes the chain.
                                    dt.start();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // no key: the loading dialog goes, the update failed
                        erratumCallback.onResult("0", null, book_id);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logging is guarded so a failure while describing the error cannot stop
                        // the failure callback.
                        try {
                            if (error != null) {
                                LogHelper.debug("BookKeyRequest", error
                                        .getMessage()
                                        + " --- "
                                        + error.getClass().toString());
                            }
                        } catch (Exception e1) {
                            LogHelper.debug("BookKeyRequest", "ex = "
                                    + e1.getMessage());
                        }
                        LogHelper.info("勘误", "-----获取密钥--失败!!!-----");
                        erratumCallback.onResult("0", null, book_id);
                    }
                }));
    }

    /**
     * Only a newly created dialog is made uncancelable; if showLoading created it first, it stays
     * cancelable and keeps its old message.
     */
    public void showUncancelableLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mainActivity, msg,
                    android.R.style.Theme_Translucent_NoTitleBar);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when no dialog exists or it is not showing.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
