/*
 * Shows a book's table of contents and its list of exercises in two tabs. The user can jump back
 * to a page in the reader, open an exercise, or open the purchase screen. loadCatalog picks the
 * bought or trial book folder and searches it for the catalog file. If no file is found, it asks
 * the server for one and then runs loadCatalog again; otherwise a worker thread parses the file
 * and builds the item lists. The worker then posts message 0 so that the current tab is drawn on
 * the main thread. The purchase flag, the night-mode flag and the needReload flag decide whether a
 * redraw builds new adapters or only refreshes the existing ones.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.read.adapter.CatalogExpandAdapter;
import com.obdera.chinaacc.ebook.read.adapter.ExamListAdapter;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.read.model.ChapterInfo;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.model.SectionInfo;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.request.CatalogRequest;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapterImpl;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogActivity2 extends AppBaseActivity implements View.OnTouchListener {

    private TextView catalogTab;
    private TextView examTab;
    private GestureDetector gestureDetector;
    private RelativeLayout mainLayout;
    private ExamListAdapter examAdapter;
    private BookCatalogLoader bookLoader;
    private String bookId;
    private ImageView backImageView;
    private ExpandableListView catalogListView;
    private CatalogExpandAdapter catalogAdapter;
    private List<CatalogItem> chapterItems;
    private List<List<CatalogItem>> groupItems;
    private final int startIndex = 0;
    private int currentTab;
    private ListView examListView;
    private ArrayList<CatalogItem> examItems;
    private Button backButton;
    private boolean purchased;
    private ShelfDao shelfStore;
    int themeMode;
    boolean nightMode;
    boolean needReload = false;
    boolean nightModeChanged = false;
    String sdcardPath;
    String bookDirPath;
    /**
     * Closes the screen on a mostly horizontal leftward drag. For example, a press at (300, 200)
     * moved to (180, 230) gives deltaX -120 and |deltaY| 30, so the screen closes. Returning false
     * in all other cases leaves the event to the list, so scrolling and taps still work.
     */
    View.OnTouchListener swipeListener = new View.OnTouchListener() {
        float downY;
        float downX;
        float deltaY = 0;
        float deltaX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    deltaY = event.getY() - downY;
                    deltaX = event.getX() - downX;
                    if (Math.abs(deltaY) < 50) {
                        if (deltaX < -100) {
                            closeActivity();
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadCatalog reads bookId and shelfStore, so initData must already have set them when
        // this runs.
        loadCatalog();
        themeMode = AppPreferences.getInstance().getReadTheme();
        nightMode = AppPreferences.getInstance().isNightModel();
        // Swipes are detected while touch events are handed over through onTouch.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * When bookId is null or blank, this only shows the failure toast, and nothing is ever drawn.
     * The bought folder is used only when the user is logged in and owns the book; every other
     * case reads from the trial folder.
     */
    private void loadCatalog() {
        sdcardPath = Environment.getExternalStorageDirectory().toString() + File.separator;
        if (this.bookId == null || this.bookId.trim().length() == 0) {
            ToastUtil.show(this, "获取目录失败");
            return;
        }
        bookDirPath = File.separator + bookId;
        purchased = shelfStore.isBookBought(PageExtra.getAccountId(), bookId);
        if (PageExtra.isLoggedIn() && purchased)
            openCatalog(sdcardPath + AppUrls.getBoughtBookDir() + bookDirPath, false);
        else
            openCatalog(sdcardPath + AppUrls.getTrialBookDir() + bookDirPath, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Compares the current night-mode setting with the one seen when the screen was created or
        // last updated, so that the next redraw knows whether to refresh colours.
        nightModeChanged = AppPreferences.getInstance().isNightModel() != nightMode;
        boolean purchased_ = new ShelfDao(context).isBookBought(PageExtra.getAccountId(),
                bookId);
        // A change in ownership changes which folder is read and which items are free, so the
        // lists are rebuilt from scratch. The reader's static isBuy flag is updated as well,
        // because the click handlers check that flag.
        if (this.purchased != purchased_) {
            purchased = purchased_;
            ReadActivity.isBuy = purchased;
            needReload = true;
            loadCatalog();
        } else {
            // Only the colours changed, so the existing lists are redrawn with new adapters,
            // without reading the file again.
            if (nightModeChanged) {
                needReload = true;
                nightMode = AppPreferences.getInstance().isNightModel();
                messageHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * isOnline true skips the local search and always fetches from the server.
     */
    private void openCatalog(final String bookDirectory, boolean isOnline) {
        File catalogFile = null;
        if (!isOnline)
            catalogFile = findCatalogFile(bookDirectory);

        if (catalogFile == null || !catalogFile.exists() || isOnline) {
            String currentTime = DateUtils.formatDate(new Date());
            // The request is signed with a hash of book id, the formatted current time and the
            // app's private key. The same time string is sent as "time" so the server can check
            // the hash.
            String pkey = HashUtil.hash(this.bookId + currentTime + AppUrls.getPrivateKey());
            Map<String, String> params = new HashMap<String, String>();
            params.put("pkey", pkey);
            params.put("time", currentTime);
            params.put("ebookid", bookId);
            String catalogUrl = StringUtil.buildUrl(AppUrls.getApiHost()
                    + ApiConstants.CATALOG_PATH, params);
            CatalogRequest catalogRequest = new CatalogRequest(bookId,
                    PageExtra.isLoggedIn(), purchased, catalogUrl,
                    new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean result) {
                            if (result) {
                                // A true result runs the whole local lookup again, including the
                                // purchase check and the directory search.
                                loadCatalog();
                            } else {
                                ToastUtil.show(CatalogActivity2.this, "获取目录失败");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtil.show(CatalogActivity2.this, "获取目录失败");
                }
            });

            // Returns at once; the catalog is drawn only after the response arrives and
            // loadCatalog succeeds.
            BaseApplication.getInstance().getRequestQueue().add(catalogRequest);
            return;
        }

        this.bookLoader = BookCatalogLoader.getInstance();
        final String bookPath = catalogFile.getAbsolutePath();

        // Parsing runs off the main thread. Views are touched only through messageHandler, which
        // runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                bookLoader.load(bookPath, bookId);
                buildCatalogItems();
                messageHandler.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * Depth-first search for a file whose lower-cased name equals the catalog file name. A match
     * at this level or in a subdirectory returns at once.
     */
    public File findCatalogFile(String directory) {
        File catalogFile = null;
        File folder = new File(directory);
        // listFiles returns null when the path does not exist or is not a directory, and the
        // search then yields null.
        File[] files = folder.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    catalogFile = findCatalogFile(files[i].getAbsolutePath());
                    if (catalogFile != null)
                        return catalogFile;
                } else {
                    // Only the file name is lower-cased, so the configured catalog name has to be
                    // all lower case to match.
                    String filename = files[i].getName().toLowerCase();
                    if (AppUrls.getCatalogFileName().equals(filename)) {
                        return new File(files[i].getAbsolutePath());
                    }
                }
            }
        }
        return catalogFile;
    }

    /**
     * Builds three lists from the parsed book. chapterItems holds one header per titled chapter
     * (type 1) and per titled section (type 2). groupItems is a parallel list: an empty child list
     * for each chapter header, and the titled pages (type 3) for each section. Index i in both
     * lists therefore describes the same expandable group. examItems collects every section and
     * page that has an exercise.
     */
    private void buildCatalogItems() {
        this.chapterItems = new ArrayList<CatalogItem>();
        this.groupItems = new ArrayList<List<CatalogItem>>();
        this.examItems = new ArrayList<CatalogItem>();
        // freeCount must be a decimal integer string, because parseInt throws otherwise. It is a
        // budget of free sections counted from the start of the book.
        int mobileInfoCount = StringUtil.isNotEmpty(bookLoader.freeCount) ? Integer
                .parseInt(bookLoader.freeCount) : 0;
        int chapterCount = bookLoader == null ? 0
                : bookLoader.chapters == null ? 0 : bookLoader.chapters.size();
        for (int i = 0; i < chapterCount; i++) {

            ChapterInfo chapterInfo = bookLoader.chapters.get(i);

            if (StringUtil.isNotEmpty(chapterInfo.title)) {
                CatalogItem parentItem = new CatalogItem();
                parentItem.setType(1);
                parentItem.setTitle(chapterInfo.title);
                parentItem.setHref(chapterInfo.href);
                // Items are marked free only while budget remains and the book is not owned.
                if (mobileInfoCount > 0 && !purchased)
                    parentItem.setFree(true);

                this.chapterItems.add(parentItem);
                this.groupItems.add(new ArrayList<CatalogItem>());
            }

            for (SectionInfo sectionInfo : chapterInfo.sections) {
                if (StringUtil.isNotEmpty(sectionInfo.title)) {
                    CatalogItem parentItem = new CatalogItem();
                    parentItem.setType(2);
                    parentItem.setTitle(sectionInfo.title);
                    parentItem.setHref(sectionInfo.href);
                    parentItem.setHasExam(sectionInfo.hasExam);
                    parentItem.setChapterId(sectionInfo.chapterId);
                    parentItem.setSubjectName(sectionInfo.title);
                    if (mobileInfoCount > 0 && !purchased)
                        parentItem.setFree(true);

                    if (sectionInfo.hasExam)
                        this.examItems.add(parentItem);

                    this.chapterItems.add(parentItem);
                    List<CatalogItem> childList = new ArrayList<CatalogItem>();
                    for (PageInfo pageInfo : sectionInfo.pages) {
                        if (StringUtil.isNotEmpty(pageInfo.title)) {
                            CatalogItem childItem = new CatalogItem();
                            childItem.setType(3);
                            childItem.setTitle(pageInfo.title);
                            childItem.setHref(pageInfo.href);
                            childItem.setHasExam(pageInfo.hasExam);
                            childItem.setChapterId(sectionInfo.chapterId);
                            childItem.setSubjectName(sectionInfo.title);
                            childItem.setSectionId(pageInfo.id);
                            if (mobileInfoCount > 0 && !purchased)
                                childItem.setFree(true);

                            if (pageInfo.hasExam)
                                this.examItems.add(childItem);

                            childList.add(childItem);
                        }
                    }
                    this.groupItems.add(childList);
                }
                // Each section spends one unit, even an untitled one. With freeCount "2" and a
                // titled chapter holding sections s1, s2 and s3, the chapter, s1 and s2 (with
                // their pages) are free and s3 is not.
                mobileInfoCount--;
            }

            // A chapter without sections but with its own content page also spends one unit of the
            // free budget.
            if (chapterInfo.sections == null || chapterInfo.sections.size() == 0) {
                if (StringUtil.isNotEmpty(chapterInfo.href)) {
                    mobileInfoCount--;
                }
            }
        }
    }

    /**
     * Used by every close path (back key, back icon, swipe, fling, page selection) so the exit
     * always plays the same slide animation.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_anim, R.anim.out_to_left);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_read_catalog_two);
    }

    @Override
    protected void initData() {
        this.bookId = getIntent().getStringExtra("bookId");
        shelfStore = new ShelfDao(this);
    }

    public void updateBackground() {
        if (AppPreferences.getInstance().isNightModel()) {
            mainLayout.setBackgroundResource(R.drawable.black);
        } else {
            // The read theme value is used directly as an index into ReadThemes.BACKGROUNDS, so
            // it must be within that array's bounds.
            mainLayout.setBackgroundResource(ReadThemes.BACKGROUNDS[AppPreferences.getInstance()
                    .getReadTheme()]);
        }
    }

    @Override
    protected void initViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.main_lay);
        updateBackground();
        catalogListView = (ExpandableListView) findViewById(R.id.catalog_list);
        examListView = (ListView) findViewById(R.id.catalog_exam_list);
        backButton = (Button) findViewById(R.id.back);
        // The layout's back button is hidden here; the back image is the visible way to leave.
        backButton.setVisibility(View.GONE);
        catalogTab = (TextView) findViewById(R.id.tv_catalog);
        examTab = (TextView) findViewById(R.id.tv_exam);
        catalogTab.setText("目录");
        examTab.setText("题目");
        backImageView = (ImageView) findViewById(R.id.catalog_back);
        backImageView.setOnClickListener(this.backClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeActivity();
        }
    };

    /**
     * A group with no children and an href is a single page. Expanding it either asks the user to
     * buy the book or returns that page to the reader instead of showing children.
     */
    private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

        @Override
        public void onGroupExpand(int groupPosition) {
            if (groupItems.get(groupPosition).size() == 0
                    && StringUtil.isNotEmpty(chapterItems.get(groupPosition).getHref())) {
                // The check uses the static isBuy flag of the reader and the item's own free flag.
                if (!ReadActivity.isBuy && !chapterItems.get(groupPosition).isFree()) { // 未购买
                    Intent buyIntent = new Intent(context, ReadBuyActivity.class);
                    buyIntent.putExtra("bookid", ReadActivity.bookId);
                    startActivity(buyIntent);
                    // collapsed again, so the next tap on the entry expands it and asks again
                    catalogListView.collapseGroup(groupPosition);
                } else {
                    // Converts the group position into a page index by counting pages in all
                    // earlier groups. A single-page group counts 1, and any other group counts its
                    // children. For example, with groups [single page, 3 pages, single page],
                    // expanding group 2 gives 1 + 3 = 4.
                    int index = 0;
                    for (int i = 0; i < groupPosition; i++) {
                        if (groupItems.get(i).size() == 0
                                && StringUtil.isNotEmpty(chapterItems.get(i).getHref()))
                            index++;
                        else
                            index = index + groupItems.get(i).size();
                    }

                    Intent backIntent = new Intent();
                    backIntent.putExtra("position", startIndex);
                    backIntent.putExtra("pageIndex", index);
                    // The reader receives RESULT_OK with "position" (always 0) and "pageIndex".
                    setResult(RESULT_OK, backIntent);
                    closeActivity();
                }

            } else
                // 有子集的才分组扩展
                if (groupItems.get(groupPosition).size() > 0) {
                    // Keeps at most one group open by collapsing any other expanded one.
                    for (int i = 0; i < catalogListView.getAdapter().getCount(); i++) {
                        if (i != groupPosition && catalogListView.isGroupExpanded(i)) {
                            catalogListView.collapseGroup(i);
                        }
                    }
                }
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            if (!ReadActivity.isBuy
                    && !chapterItems.get(groupPosition).isFree()) { // 未购买
                Intent buyIntent = new Intent(context, ReadBuyActivity.class);
                buyIntent.putExtra("bookid", ReadActivity.bookId);
                startActivity(buyIntent);
            } else {
                int index = 0;
                for (int i = 0; i < groupPosition; i++) {
                    if (groupItems.get(i).size() == 0
                            && StringUtil.isNotEmpty(chapterItems.get(i).getHref()))
                        index++;
                    else
                        index = index + groupItems.get(i).size();
                }
                Intent backIntent = new Intent();
                backIntent.putExtra("position", startIndex);
                backIntent.putExtra("pageIndex", index + childPosition);
                setResult(RESULT_OK, backIntent);
                closeActivity();
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener examItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (!ReadActivity.isBuy
                    && !examItems.get(position).isFree()) { // 未购买
                Intent buyIntent = new Intent(CatalogActivity2.this,
                        ReadBuyActivity.class);
                buyIntent.putExtra("bookid", ReadActivity.bookId);
                startActivity(buyIntent);
            } else {
                Intent testExamIntent = new Intent(CatalogActivity2.this,
                        ExamExerciseAct.class);
                testExamIntent.putExtra("chapterID",
                        examItems.get(position).getChapterId());
                testExamIntent.putExtra("subjectName",
                        examItems.get(position).getSubjectName());
                testExamIntent.putExtra("ebookID", ReadActivity.bookId);
                testExamIntent.putExtra("sectionName",
                        examItems.get(position).getTitle());
                testExamIntent.putExtra("sectionID",
                        examItems.get(position).getSectionId());
                // Marks the exercise screen as launched from this catalog.
                testExamIntent.putExtra("source_type", 10);
                startActivity(testExamIntent);
            }
        }
    };

    /**
     * A fling of more than 100 px to the left closes the screen; a rightward fling is only logged.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down consumes the start of the gesture through onTouch, so the
            // rest of the gesture, and with it the fling, is still reported.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 0) {
                LogHelper.debug(tag, "向左滑动");
                closeActivity();
            }
            if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 0) {
                LogHelper.debug(tag, "向右滑动");
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * First visible row of the catalog list, saved whenever scrolling stops. It is restored each
     * time a new catalog adapter is set.
     */
    int savedScrollPosition = 0;

    @Override
    protected void initListeners() {
        catalogListView.setOnChildClickListener(childClickListener);
        catalogListView.setOnGroupExpandListener(groupExpandListener);
        catalogListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    savedScrollPosition = catalogListView
                            .getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        backButton.setOnClickListener(backClickListener);

        examListView.setOnItemClickListener(examItemClickListener);

        catalogTab.setOnClickListener(tabClickListener);
        examTab.setOnClickListener(tabClickListener);

        // Both lists share one swipe listener, so its down point is shared and is reset by each
        // new press.
        catalogListView.setOnTouchListener(swipeListener);
        examListView.setOnTouchListener(swipeListener);

    }

    @Override
    protected void initHandler() {
        // what 36 reloads the catalog and what 37 shows the failure toast; other codes pass
        // through unchanged.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 36:
                        loadCatalog();
                        break;
                    case 37:
                        ToastUtil.show(CatalogActivity2.this, "获取目录失败");
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Redraws whichever tab currentTab selects. It is posted after a background load and after a
     * night-mode change.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (currentTab == 0) {
                        showCatalogTab();
                    } else {
                        showExamTab();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_catalog:
                    currentTab = 0;
                    showCatalogTab();
                    break;
                case R.id.tv_exam:
                    currentTab = 1;
                    StatisticsUtil.onEventYD_ML_TM1(context);
                    showExamTab();
                    break;
                default:
                    break;
            }
        }
    };

    private void showCatalogTab() {
        examListView.setVisibility(View.GONE);
        updateTabStyle(0);
        // When there is nothing to show, the catalog list is left hidden, and only the tab style
        // changes.
        if (chapterItems == null || chapterItems.size() <= 0 || groupItems == null
                || groupItems.size() <= 0)
            // 没有目录
            return;
        catalogListView.setVisibility(View.VISIBLE);
        updateBackground();
        // The adapter is replaced on first use and after a reload, because the item lists are then
        // new objects. Otherwise only the theme is refreshed and the data is set again.
        if (catalogAdapter == null) {
            catalogAdapter = new CatalogExpandAdapter(this, chapterItems,
                    groupItems, bookId);
            catalogListView.setAdapter(catalogAdapter);
            catalogListView.setSelection(savedScrollPosition);
        } else {
            if (needReload) {
                catalogAdapter = new CatalogExpandAdapter(this, chapterItems, groupItems, bookId);
                needReload = false;
                catalogListView.setAdapter(catalogAdapter);
                catalogListView.setSelection(savedScrollPosition);
            } else {
                if (nightModeChanged) {
                    catalogAdapter.refreshTheme();
                    nightModeChanged = false;
                }
                catalogAdapter.setData(chapterItems, groupItems);
            }
        }
    }

    private void showExamTab() {
        catalogListView.setVisibility(View.GONE);
        updateTabStyle(1);
        // The exam list stays hidden when no section or page has an exercise.
        if (examItems == null || examItems.size() <= 0)
            return;
        examListView.setVisibility(View.VISIBLE);
        // The exam adapter is created once. Only a night-mode change refreshes its theme and the
        // background.
        if (examAdapter == null) {
            examAdapter = new ExamListAdapter(this, examItems);
        } else {
            if (nightModeChanged) {
                updateBackground();
                examAdapter.refreshTheme();
                nightModeChanged = false;
            }
        }
        // A new animated wrapper is set on every display, so the list is rebuilt each time the tab
        // is shown.
        AnimaListAdapter animalistadapter = new AnimaListAdapterImpl(examAdapter);
        animalistadapter.setListView(examListView);
        examListView.setAdapter(animalistadapter);
    }

    private void updateTabStyle(int tabIndex) {
        // Day mode with any theme other than 1 or 3 uses one drawable set, with white text on the
        // selected tab. Night mode and themes 1 and 3 use the other set, with black text on the
        // selected tab.
        if (!nightMode && themeMode != 1 && themeMode != 3) {
            if (tabIndex == 0) {
                catalogTab.setTextColor(Color.WHITE);
                examTab.setTextColor(Color.BLACK);
                catalogTab
                        .setBackgroundResource(R.drawable.top_tab1234_ml_selected);
                examTab.setBackgroundResource(R.drawable.read_catalog_title_right_selector);
            } else if (tabIndex == 1) {
                examTab.setTextColor(Color.WHITE);
                catalogTab.setTextColor(Color.BLACK);
                catalogTab.setBackgroundResource(R.drawable.read_catalog_title_left_selector);
                examTab.setBackgroundResource(R.drawable.top_tab1234_tm_selected);
            }
        } else {
            if (tabIndex == 0) {
                catalogTab.setTextColor(Color.BLACK);
                examTab.setTextColor(Color.WHITE);
                catalogTab.setBackgroundResource(R.drawable.top_tab56_ml_selected);
                examTab.setBackgroundResource(R.drawable.top_tab56_tm_unselected);
            } else if (tabIndex == 1) {
                examTab.setTextColor(Color.BLACK);
                catalogTab.setTextColor(Color.WHITE);
                catalogTab.setBackgroundResource(R.drawable.top_tab56_ml_unselected);
                examTab.setBackgroundResource(R.drawable.top_tab56_tm_selected);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.debug(tag, "onDestroy");
        // Drops any queued redraw, so a load that finishes after the screen closes does not touch
        // its views.
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes each touch to the fling detector and returns its result as the listener's.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // A result code of 1 from any started screen reloads the catalog, for example after a
            // purchase.
            case 1:
                loadCatalog();
                break;
            default:
                break;
        }
    }
}
