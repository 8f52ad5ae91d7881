/*
 * Runs the book reading screen. It finds or downloads a book's catalog, parses chapter HTML on
 * background threads, places the ReadView on a chapter and page, and draws menus, status texts,
 * ads and read-aloud controls around it. initData reads the intent, screen size and backgrounds
 * and must run before initViews, because initViews uses the readView that initData assigns.
 * initBookCatalog then starts LoadContentThread, which picks one of four loaders from
 * isJumpToPage, isFromNote and currentHtmlIndex and reports through the shared handler with codes
 * 255, 256 and 257. Read-aloud advances one sentence per message 512 and turns pages as each
 * page's sentences run out.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.app.util.AppStringUtils;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.permison.PermissionRequester;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;
import com.obdera.chinaacc.ebook.read.data.NoteData;
import com.obdera.chinaacc.ebook.read.data.NoteEntry;
import com.obdera.chinaacc.ebook.read.data.NoteManager;
import com.obdera.chinaacc.ebook.read.data.ReadConfig;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.data.ReadStateManager;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.service.SyncActionService;
import com.obdera.chinaacc.ebook.read.task.ChapterLoadThread;
import com.obdera.chinaacc.ebook.read.task.HtmlLoadThread;
import com.obdera.chinaacc.ebook.read.tts.TtsPlayer;
import com.obdera.chinaacc.ebook.read.util.ClickGuard;
import com.obdera.chinaacc.ebook.read.util.ReadUtils;
import com.obdera.chinaacc.ebook.read.util.TtsHelper;
import com.obdera.chinaacc.ebook.read.view.BottomMenu;
import com.obdera.chinaacc.ebook.read.view.FaqPopup;
import com.obdera.chinaacc.ebook.read.view.MenuPopup;
import com.obdera.chinaacc.ebook.read.view.PageTurner;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.read.view.SoundPanel;
import com.obdera.chinaacc.ebook.read.view.TopMenu;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.request.CatalogRequest;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 阅读主界面
 */
public class ReadActivity extends AppBaseActivity {

    /**
     * Decoded from a drawable in initData, and recycled and cleared in onDestroy. Because the
     * field is static, one instance holds it at a time.
     */
    public static Bitmap questionPointBitmap;

    public static Bitmap waveLineBitmap;

    /**
     * Static, so it keeps the value of an earlier reader until initData replaces it. It is
     * replaced only when the intent or a stored question supplies a non-empty id. onResume
     * finishes the screen when it is empty.
     */
    public static String bookId;

    public static String bookName;

    /**
     * Built once when the class loads, from the external storage root and the purchased-book
     * directory. Every loader appends "/" + bookId + "/htm/" + the chapter's file name to it, or
     * to the trial path when isBuy is false.
     */
    public static final String BUY_BOOK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/"
            + AppUrls.getBuyBookDir();

    public static final String TRIAL_BOOK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/"
            + AppUrls.getTrialBookDir();

    public static String TAG = "ReadActivity";

    /**
     * 是否已购买
     */
    public static boolean isBuy = false;

    /**
     * Set in initData when an explicit chapter index arrives and the reader was not opened from a
     * question. While it is true, LoadContentThread calls loadJumpHtml, and loadLastReadHtml
     * ignores the saved position. loadJumpHtml clears it on every outcome, and onDestroy clears it
     * too.
     */
    public static boolean isJumpToPage = false;

    /**
     * Set when the reader opens from a question, or when a request-1987 result comes back with
     * RESULT_OK. While it is true and no jump is pending, LoadContentThread routes to
     * loadHtmlFromFaq, which clears it once the passage is placed.
     */
    public static boolean isFromNote = false;

    /**
     * Full-screen background for the current night mode or theme, scaled to ReadConfig's screen
     * size. A settings change replaces it and parks the previous bitmap in oldBackgroundBitmap
     * until the redraw or reload has finished.
     */
    public static Bitmap backgroundBitmap;

    /**
     * Decoded with the other point bitmaps in initData and recycled in onDestroy.
     */
    public static Bitmap notePointBitmap;
    /**
     * Created in initViews: a full turn around the view's centre every 1000 ms, linear, repeated
     * with no practical end. showLoading starts it and hideLoading clears it.
     */
    RotateAnimation loadingAnimation;
    /**
     * 3秒
     */
    private final int delayTime = 3000;

    /**
     * True from the first spoken sentence until playback stops. Message 512 only continues reading
     * while it holds, the back key uses it to stop speech before anything else, and onPause uses
     * it to decide whether to show the sound panel.
     */
    public boolean isSoundPlaying = false;

    /**
     * LoadContentThread resets it at the start of each run. A loader sets it when it caught an
     * exception and has already sent 257, so the thread then sends neither 255 nor 256.
     */
    boolean isLoadError = false;

    /**
     * Brightness captured by initBrightness before the reading brightness is applied, and given
     * back by restoreBrightness in onPause.
     */
    private int systemBrightness;

    /**
     * Position inside the target passage. When a page starts on the target pid, the code compares
     * this value with that page's offset to decide whether the target is on the page before. It
     * comes from a search intent, a note result or a stored question action.
     */
    private int offset = 0;

    /**
     * Label id of the target passage. It is compared with each page's first label pid through
     * ReadStateManager.comparePid. loadHtmlFromFaq treats null or "0" as "open at page 0".
     */
    private String pid = "";

    /**
     * Chapter index to open, with -1 meaning no explicit target. findChapterFromFaq only fills it
     * while it is still -1.
     */
    private int targetHtmlIndex = 0;

    /**
     * Local store of reading actions (notes and questions, looked up by account and oid) and of
     * saved read positions.
     */
    private ReadDb readDb = new ReadDb();

    PageTurner.PageChangeListener pageChangeListener = new PageTurner.PageChangeListener() {

    };

    /**
     * Found in the layout by initData. Its current chapter and page are static, read through
     * ReadView.getHtmlIndex and getPageIndex.
     */
    private ReadView readView;

    /**
     * Created in initImageLoader and released in onDestroy. Only used on Android 8.0 (API 26) and
     * later; older devices speak through the TtsHelper singleton.
     */
    private TtsPlayer ttsPlayer;

    /**
     * Built in initViews. The same instance is also handed to FaqPopup, so actions from the popup
     * reach these callbacks.
     */
    private ReadView.ReadViewActionListener readViewActionListener;

    private TopMenu topMenu;

    private BottomMenu bottomMenu;

    private SoundPanel soundPanel;

    /**
     * First-level settings menu, created in initViews. It shows as a drop-down anchored on
     * readView and shares settingChangeListener with the bottom menu.
     */
    private MenuPopup menuPopup;

    /**
     * 每次前台页面放置layout
     */
    private FrameLayout rootView;

    /**
     * 开机页面
     */
    private LinearLayout bootPageView;

    /**
     * 首次进入注册广告页面
     */
    private LinearLayout registerAdView;

    /**
     * Created the first time ReadView asks to show questions or notes, attached to rootView, and
     * reused afterwards.
     */
    private FaqPopup faqPopup;

    /**
     * Shows either the reading percentage or "this section page n/m". It lives in progressView
     * with the time, battery and chapter texts, which all take the theme's text color.
     */
    private TextView pageIndexText;

    private TextView timeText;

    private TextView batteryText;

    private TextView chapterNameText;

    // 加载失败按钮
    private Button loadFailButton;

    /**
     * Overlay inflated without a parent and added to rootView after its texts are colored. Its
     * progress_lay child starts hidden.
     */
    private View progressView;

    private View progressLayout;

    /**
     * 屏幕翻转亮度改动时，暂时放置切换之前的背景图片，待新的背景图片刷新后回收
     */
    private Bitmap oldBackgroundBitmap;

    /**
     * 进度条
     */
    private LinearLayout loadingLayout;

    /**
     * 进度条
     */
    private ImageView loadingImage;

    private TextView loadingText;

    /** 当前章节索引 */
    private int currentHtmlIndex = -1;

    /** 当前电量 */
    private int batteryLevel = 50;

    /**
     * Eleven icons for 0 to 100 percent in steps of ten. updateBattery indexes them with (level +
     * 5) / 10, which rounds to the nearest tenth: 47 gives 52 / 10 = 5, so battery50; 95 gives 10,
     * so battery100.
     */
    private int[] batteryIcons = new int[] { R.drawable.battery0, R.drawable.battery10, R.drawable.battery20,
            R.drawable.battery30, R.drawable.battery40, R.drawable.battery50, R.drawable.battery60,
            R.drawable.battery70, R.drawable.battery80, R.drawable.battery90, R.drawable.battery100 };

    /**
     * Light icons indexed the same way as batteryIcons. They are used in night mode and with read
     * themes 1 and 3.
     */
    private int[] whiteBatteryIcons = new int[] { R.drawable.white_battery0, R.drawable.white_battery10,
            R.drawable.white_battery20, R.drawable.white_battery30, R.drawable.white_battery40,
            R.drawable.white_battery50, R.drawable.white_battery60, R.drawable.white_battery70,
            R.drawable.white_battery80, R.drawable.white_battery90, R.drawable.white_battery100 };

    /**
     * The current page's read-aloud text split on "</labelId>", one entry per sentence. Each entry
     * is split again on "<labelId>": the first part is spoken, and the whole split array goes to
     * readView.setSpeakingLabels to mark the sentence.
     */
    private String[] speakingContents = null;

    /**
     * Index in speakingContents of the sentence being spoken. It is -1 when nothing is queued, and
     * resetSpeaking returns it there.
     */
    private int speakingIndex = -1;

    /**
     * Created lazily when playback starts or continues. Both engines call it back, and a
     * successful completion becomes message 512.
     */
    private TtsListener ttsListener;

    /**
     * Wait counter for a next page that is not ready yet. It starts at 3000. On the first try the
     * page is turned and it becomes 6000, then 9000 and 12000 on later retries spaced 3000 ms
     * apart. At 12000 playback stops, about nine seconds after the page turn.
     */
    private int soundWaitTime = delayTime;

    /**
     * First-visit ad overlay (an image or a web page) added over rootView. Tapping it removes it
     * and moves on to the boot guide page.
     */
    private LinearLayout beforeReadView;

    /**
     * Set only when the catalog was loaded from a local file. showBeforeReadPage reads the ad type
     * and URLs from it and falls back to the guide page when it is null.
     */
    private BookCatalogLoader catalogLoader;

    /**
     * Night mode as last applied to this screen. onRestart compares it with the preference to
     * catch a change made on another screen.
     */
    private boolean isNightMode;

    /** 图片显示配置 */
    private DisplayImageOptions imageOptions;

    /** 图片加载 */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /** 点击广告图隐藏 */
    private View.OnClickListener bootPageClickListener = new View.OnClickListener() {

        // Removes the guide overlay on tap.
        @Override
        public void onClick(View v) {
            rootView.removeView(bootPageView);
            // With the reference cleared, onKeyDown no longer treats the guide as showing and goes
            // back to normal back-key handling.
            bootPageView = null;
        }
    };

    /** 没有目录数据和数据加载失败后点击重新获取 */
    private View.OnClickListener loadFailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks again for storage permission before retrying. Both callbacks are empty, so the
            // retry below runs whatever the user answers.
            PermissionRequester.request(ReadActivity.this, new PermissionCallback() {
                @Override
                public void onDenied() {
                }

                @Override
                public void onGranted() {
                }
            }, getString(R.string.permission_storeage_title), getString(R.string.permission_storeage_content),
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // The action is chosen by comparing the button's current text with three string
            // resources. Text that matches none of them does nothing.
            if (loadFailButton.getText().toString().equals(getString(R.string.load_book_catalog_failed))) {
                // 目录数据没有数据
                initBookCatalog();
                readView.setVisibility(View.INVISIBLE);
                showLoading();
                loadFailButton.setVisibility(View.INVISIBLE);
            } else if (loadFailButton.getText().toString().equals(getString(R.string.load_book_content_failed))) {
                // 加载内容失败
                List<PageInfo> pages = BookCatalogLoader.getInstance().getChapters();
                // The content retry runs only when the current chapter index lies inside the
                // catalog. Otherwise the button switches to the catalog failure text, so the next
                // tap reloads the catalog.
                if (pages != null && ReadView.getHtmlIndex() >= 0 &&
                        ReadView.getHtmlIndex() < pages.size()) {
                    readView.setVisibility(View.INVISIBLE);
                    loadFailButton.setVisibility(View.INVISIBLE);
                    showLoading();
                    // Hides the page and starts a background reload of the current chapter's HTML,
                    // passing the handler and the purchase state.
                    new HtmlLoadThread(handler, isBuy,
                            BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex()))
                            .start();
                } else {
                    loadFailButton.setText(R.string.load_book_catalog_failed);
                }
            } else if (loadFailButton.getText().equals(
                    activity.getString(R.string.book_need_purchase))) {
                // 非试读章节，去购买
                if (PageExtra.isLoggedIn()) {
                    Intent intent = new Intent(activity, OrderActivity.class);
                    intent.putExtra("selectBooks", bookId);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("selectBooks", bookId);
                    activity.startActivity(intent);
                }
                // Logged-in readers go to the order page and others to login, both with the book
                // id as selectBooks. The reader closes either way.
                activity.finish();
            }
        }
    };

    /**
     * Handles the top bar. Every menu, search, question and buy action started here uses request
     * code 1987 or finishes the screen.
     */
    private TopMenu.TopMenuListener topMenuListener = new TopMenu.TopMenuListener() {

        @Override
        public void onMenuClick(View view) {

            // The position is saved before any menu action. The tap then toggles the first-level
            // menu: it is dismissed if showing, otherwise shown.
            readView.saveReadPosition();
            StatisticsUtil.onEventYD_FH(activity);
            // 如果一级菜单已经已弹出
            if (menuPopup != null && menuPopup.isShowing()) {
                menuPopup.dismiss();
                // 没有弹出就弹出一级菜单
            } else {
                // Example: with a 1920-pixel screen and a 150-pixel top bar child, topHeight is
                // 1770. Shifting the drop-down up by that amount from readView's bottom edge puts
                // its top at 150, just below the bar, when readView ends at the screen bottom.
                int topHeight = AppStringUtils.getScreenSize(activity)[1] -
                        topMenu.getView().getChildAt(0).getHeight();
                menuPopup.showAsDropDown(readView, 0, -topHeight);
            }
        }

        @Override
        public void onMarkClick(View view) {

            // Toggles first, then reads the state back, so the icon and the toast always match the
            // stored bookmark.
            readView.toggleBookmark();
            topMenu.setMarked(readView.isBookmarked());
            ToastUtil.show(activity,
                    readView.isBookmarked() ? R.string.mark_book_success : R.string.cancel_book_mark);
        }

        @Override
        public void onSoundClick(View view) {
            StatisticsUtil.onEventYD_LD_01(activity);
            // A tap while already playing does nothing. Playback is stopped through the back key
            // or by running out of pages.
            if (!isSoundPlaying) {
                // 判断网络状态
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show(activity, R.string.load_no_net);
                    return;
                } else {
                    // 获取当前页的播放内容
                    String content = ReadPageCache.getInstance(2).getContent();
                    LogHelper.info("soundplay", this.getClass().getSimpleName() + ":" + content);
                    // ReadPageCache slot 2 is the page the read-aloud code treats as current; slot
                    // 3 is used for the next page. Empty content leaves speakingContents unchanged
                    // and playback off.
                    formatSpeakingContent(content);
                    if (StringUtil.isNotEmpty(content)) {
                        // 播放
                        isSoundPlaying = true;
                        hideMenu();
                        // After resetSpeaking this moves the index from -1 to 0, matching the
                        // first sentence spoken below.
                        speakingIndex++;
                        // 获取句子的截取
                        String str = speakingContents[0];
                        String[] splitArray = str.split("<labelId>");
                        // 初始化书页的播放标志
                        readView.setSpeakingLabels(splitArray);
                        // Created here or in message 512, whichever comes first, and then reused
                        // by both engines.
                        if (ttsListener == null) {
                            ttsListener = new TtsListener();
                        }
                        // 播放句子的截取内容
                        speak(splitArray[0]);
                        ToastUtil.show(activity, R.string.start_sound_play);
                    }
                }
            }
        }

        @Override
        public void onSearchClick(View view) {
            // Search returns its position through onActivityResult or onNewIntent with from =
            // "search", pageIndex, offset and pid.
            Intent i = new Intent(activity, SearchActivity.class);
            i.putExtra("bookId", bookId);
            startActivityForResult(i, 1987);
        }

        @Override
        public void onBackClick(View view) {

            readView.saveReadPosition();
            finish();
        }

        @Override
        public void onBlankClick(View view) {
            hideMenu();
        }

        @Override
        public void onFaqClick(View view) {

            // Without a purchase, question history sends the reader to the buy page. With one, it
            // opens this book's question list, using the catalog's book id and target_name 3.
            if (!isBuy) {
                // 跳转到购买页面
                StatisticsUtil.onEventYUEDU_GM_ID(activity);
                Toast.makeText(activity, R.string.please_buy_book, Toast.LENGTH_SHORT).show();
                Intent i = new Intent(activity, ReadBuyActivity.class);
                i.putExtra("bookid", bookId);
                startActivityForResult(i, 1987);
            } else {
                // 各个章节的提问列表
                Intent i = new Intent(activity, OneBookFaqsAct.class);
                i.putExtra("bookId", BookCatalogLoader.getInstance().bookId);
                i.putExtra("target_name", 3);
                startActivityForResult(i, 1987);
            }
        }

        @Override
        public void onBuyClick(View view) {
            StatisticsUtil.onEventYD_SDWC_01(activity);
            // Opens the buy page. Coming back runs onActivityResult, and onResume rechecks the
            // purchase on the shelf.
            Intent intent = new Intent(ReadActivity.this, ReadBuyActivity.class);
            intent.putExtra("bookid", bookId);
            startActivityForResult(intent, 1987);
        }
    };

    /**
     * Shared by the bottom menu and the popup. isReloading repaginates the whole book; otherwise
     * only the background and colors change. isUpdateBitmap decides whether a new background is
     * built.
     */
    private MenuPopup.SettingChangeListener settingChangeListener = new MenuPopup.SettingChangeListener() {

        @Override
        public void onSettingChanged(boolean isUpdateBitmap, boolean isReloading) {

            // Records the applied night mode so onRestart can detect a change made elsewhere.
            isNightMode = AppPreferences.getInstance().isNightModel();
            bottomMenu.refresh();
            readView.setAnimType(AppPreferences.getInstance().getModelOfTurnPage());
            if (isReloading) {
                if (isUpdateBitmap) {
                    // 设置顶部和底部背景
                    updateTextColor();
                    int bg = R.drawable.black;
                    if (AppPreferences.getInstance().isNightModel()) {
                        rootView.setBackgroundResource(R.drawable.black);
                        bg = R.drawable.black;
                    } else {
                        rootView.setBackgroundResource(ReadThemes.BACKGROUNDS[AppPreferences
                                .getInstance().getReadTheme()]);
                        bg = ReadThemes.BACKGROUNDS[AppPreferences.getInstance().getReadTheme()];
                    }
                    // The previous bitmap stays alive until handler message 255 or 256 recycles it
                    // after the reload, because pages on screen may still draw with it.
                    oldBackgroundBitmap = backgroundBitmap;
                    backgroundBitmap = ReadUtils.createBackground(bg,
                            ReadConfig.screenWidth,
                            ReadConfig.screenHeight, ReadActivity.this);
                    // Bitmap and page caches are dropped so every page is redrawn on the new
                    // background.
                    ReadConfig.resetBitmapCache();
                    ReadPageCache.clearAll();
                    updateBattery(batteryLevel);
                }
                // With -1, LoadContentThread falls through to loadLastReadHtml, which reopens the
                // chapter and label stored in readDb, or chapter 0 when none is stored.
                currentHtmlIndex = -1;
                readView.setVisibility(View.INVISIBLE);
                ReadPageCache.clearAll();
                NoteManager.clear();
                // Discards every chapter's pagination and all note and page state. Pagination
                // depends on the settings, so each chapter must be split again.
                BookCatalogLoader.getInstance().resetPages();
                ReadConfig.reset();
                // 重新分页加载
                new LoadContentThread().start();
            } else {
                // No repagination needed: only the background and text colors change, and the
                // current page is redrawn in place.
                if (isUpdateBitmap) {
                    // 设置顶部和底部背景
                    updateTextColor();
                    int bg = R.drawable.black;
                    if (AppPreferences.getInstance().isNightModel()) {// 夜间
                        rootView.setBackgroundResource(R.drawable.black);
                        bg = R.drawable.black;
                    } else {
                        rootView.setBackgroundResource(
                                ReadThemes.BACKGROUNDS[AppPreferences.getInstance().getReadTheme()]);
                        bg = ReadThemes.BACKGROUNDS[AppPreferences.getInstance().getReadTheme()];
                    }
                    // 没有分页，只改变背景,背景色
                    readView.setVisibility(View.INVISIBLE);
                    // Swapped the same way as in the reload path, but recycled a few steps later
                    // because nothing is loading in the background.
                    oldBackgroundBitmap = backgroundBitmap;
                    backgroundBitmap = ReadUtils.createBackground(bg,
                            ReadConfig.screenWidth,
                            ReadConfig.screenHeight, activity);
                    ReadConfig.resetBitmapCache();
                    ReadPageCache.clearAll();
                    // Setting the same page index again rebuilds the emptied page caches.
                    // onHtmlOrPageChanged then shows the page or reloads the chapter.
                    readView.setPageIndex(ReadView.getPageIndex());
                    onHtmlOrPageChanged();
                    readView.invalidate();
                    readView.setVisibility(View.VISIBLE);
                    if (oldBackgroundBitmap != null) {
                        oldBackgroundBitmap.recycle();
                        oldBackgroundBitmap = null;
                    }
                    updateBattery(batteryLevel);
                }
            }
        }

    };

    /** 广播接受者,接收系统广播(电池相关) */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        // Example: level 45 of scale 50 gives 45 * 100 / 50 = 90 percent. Missing extras default
        // to level 0 and scale 100.
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获取电池电量
                int level = intent.getIntExtra("level", 0);
                // 获取电池总电量
                int scale = intent.getIntExtra("scale", 100);
                // 设置电池电量显示
                updateBattery(level * 100 / scale);
            }
        }
    };

    private Faq faq;

    /**
     * Clears the flag before stopping, so a completion callback that arrives late finds playback
     * off in message 512. It then resets the sentence index and labels and hides the panel if it
     * exists.
     */
    private void stopSoundPlaying() {

        LogHelper.debug(TAG, "stopSoundPlaying");
        isSoundPlaying = false;
        stopSpeaking();
        resetSpeaking();
        ToastUtil.show(activity, R.string.close_sound_playing);
        // 浮层在首次显示时才创建
        if (soundPanel != null) {
            soundPanel.hide();
        }
    }

    /**
     * The engine depends on the API level: 8.0 (API 26) and later use ttsPlayer, older devices the
     * TtsHelper singleton. pauseSpeaking, resumeSpeaking and speak split the same way.
     */
    private void stopSpeaking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ttsPlayer != null) {
                ttsPlayer.stop();
            }
        } else {
            TtsHelper.getInstance(activity).stop();
        }
    }

    private void pauseSpeaking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ttsPlayer.pause();
        } else {
            TtsHelper.getInstance(activity).pause();
        }
    }

    private void resumeSpeaking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ttsPlayer.resume();
        } else {
            TtsHelper.getInstance(activity).resume();
        }
    }

    /**
     * 开始播放窗口内容
     */
    private void speak(String str) {
        // Empty text is skipped. Exceptions from either engine are printed and dropped.
        LogHelper.debug(TAG, "SpeakingContentIndex str: " + str);
        if (!TextUtils.isEmpty(str)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The listener is attached only once, so the single ttsListener keeps
                    // receiving completions.
                    if (ttsPlayer.getListener() == null) {
                        ttsPlayer.setListener(ttsListener);
                    }
                    ttsPlayer.speak(str);
                } else {
                    TtsHelper.getInstance(activity).speak(str, ttsListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Night mode changed while the reader was stopped. The background and colors are rebuilt
        // without repaginating.
        if (AppPreferences.getInstance().isNightModel() != isNightMode) {
            settingChangeListener.onSettingChanged(true, false);
            bottomMenu.refresh();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The target is gathered in a local pid, which starts empty. Only a search or a stored
        // question fills it, and only then does the jump below run; targetHtmlIndex and offset are
        // the fields.
        String from = intent.getStringExtra("from");
        String oid = intent.getStringExtra("oid");
        String pid = "";
        // A search result is accepted only once a catalog is loaded; its pageIndex is a chapter
        // index.
        if (StringUtil.isNotEmpty(from) && from.equals("search") &&
                BookCatalogLoader.getInstance().getChapters().size() > 0) {
            targetHtmlIndex = intent.getIntExtra("pageIndex", -1);
            offset = intent.getIntExtra("offset", 0);
            pid = intent.getStringExtra("pid");
        } else if (StringUtil.isNotEmpty(from) &&
                from.equals("faq") &&
                StringUtil.isNotEmpty(oid) && BookCatalogLoader.getInstance().getChapters().size() > 0) {// 如果是来自笔记匹配
            // From a question, the position comes from the stored action with this oid for the
            // current account. An unknown oid leaves the previous targetHtmlIndex and offset in
            // place. A question known only from the server's list is found by its section.
            String accountId = PageExtra.getAccountId();
            NoteEntry item = readDb.queryAction(accountId, oid);
            if (item != null) {
                targetHtmlIndex = item.htmlIndex;
                offset = item.offset;
                pid = item.pid;
                // Stored before findChapterFromFaq, which reads from and oid through getIntent().
                setIntent(intent);
                findChapterFromFaq();
            }
        }
        // Example: pages start at pids p1, p1, p2 with offsets 0, 120 and 0, and the target is p1
        // at offset 150. Pages 0 and 1 start on p1 at or before 150. Page 2 starts on a greater
        // pid, so findPosition is 1. When no page starts past the target, the last page is chosen.
        if (targetHtmlIndex >= 0 && StringUtil.isNotEmpty(pid)) {
            readView.setHtmlIndex(targetHtmlIndex);
            int findPosition = -1;
            int nodeSize = BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex())
                    .getPages(activity).size();
            for (int i = 0; i < nodeSize; i++) {
                int firstLabelId = BookCatalogLoader.getInstance().getChapters()
                        .get(ReadView.getHtmlIndex()).pages.get(i).firstLabelId;
                String startId = BookCatalogLoader.getInstance()
                        .getChapters().get(ReadView.getHtmlIndex()).getLabels(activity).get(firstLabelId).pid;
                // 如果对应id相同
                if (ReadStateManager.comparePid(startId, pid) == 0) {
                    // 根据截取
                    if (BookCatalogLoader.getInstance().getChapters()
                            .get(ReadView.getHtmlIndex()).pages.get(i).offset > offset) {
                        findPosition = i - 1;
                        break;
                    }
                    // 如果对应没有相等，则根据大小比较判断是否需要前翻页
                } else if (ReadStateManager.comparePid(startId, pid) > 0) {
                    findPosition = i - 1;
                    break;
                }
            }
            readView.setPageIndex(findPosition == -1 ? (BookCatalogLoader.getInstance().getChapters()
                    .get(ReadView.getHtmlIndex()).pages.size() - 1) : findPosition);
            onHtmlOrPageChanged();
            // Reloads notes for all three state managers, then clears the page cache so the pages
            // redraw with note marks.
            ReadStateManager.getInstance(1).loadNotes(PageExtra.getAccountId());
            ReadStateManager.getInstance(2).loadNotes(PageExtra.getAccountId());
            ReadStateManager.getInstance(3).loadNotes(PageExtra.getAccountId());
            ReadPageCache.clearAll();
            readView.setPageIndex(ReadView.getPageIndex());
            readView.setVisibility(View.VISIBLE);
            readView.invalidate();
            // Clears any text selection left over from before the jump.
            readView.selectText = "";
            readView.selectNote = null;
            topMenu.setMarked(readView.isBookmarked());
            loadFailButton.setVisibility(View.INVISIBLE);
            readView.refreshNotes();
            hideLoading();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle b) {

        super.onCreate(b);
        // Keeps the display on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The callbacks are empty; creation continues whether or not storage access is granted.
        PermissionRequester.request(this, new PermissionCallback() {
            @Override
            public void onDenied() {
            }

            @Override
            public void onGranted() {
            }
        }, getString(R.string.permission_storeage_title), getString(R.string.permission_storeage_content),
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    protected void onResume() {

        // The purchase can change on another screen, so the shelf database is asked each time for
        // the current account. The top bar, brightness and clock follow. Without a book id the
        // reader shows an error and closes.
        boolean bought = false;
        if (!StringUtil.isEmpty(bookId)) {
            ShelfDao sd = new ShelfDao(activity);
            bought = sd.isBookBought(PageExtra.getAccountId(), bookId);
            if (isBuy != bought) {
                isBuy = bought;
            }
            topMenu.setBuy(isBuy);
            applyBrightness();
            // Removing first keeps a single pending 428 chain however often the screen resumes.
            handler.removeMessages(428);
            handler.sendEmptyMessage(428);
            readView.resume();
        } else {
            ToastUtil.show(activity, R.string.load_book_failed);
            finish();
        }
        updateFaqCount();
        super.onResume();
    }

    /**
     * Gives back the system brightness, pauses the view and stops the clock. While reading aloud,
     * speech is paused and the sound panel is shown.
     */
    @Override
    protected void onPause() {

        // 恢复系统亮度
        restoreBrightness();
        readView.pause();
        handler.removeMessages(428);
        showSoundPanel();
        super.onPause();
    }

    @Override
    protected void onStart() {

        // Registered in onStart and unregistered in onStop, so the pair stays balanced. The
        // battery broadcast is sticky, so the current level arrives right after registering.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onStart();
    }

    @Override
    protected void onStop() {

        // Starts a note sync tagged "synctime_read_out" when leaving. onSyncStart uses
        // "synctime_read_in".
        startSync("synctime_read_out");
        unregisterReceiver(batteryReceiver);
        readView.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Static flags and bitmaps outlive this instance, so they are reset and recycled here. The
        // catalog, state, note and speech singletons are released too.
        readView.destroy();
        isJumpToPage = false;
        isFromNote = false;
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (notePointBitmap != null) {
            notePointBitmap.recycle();
            notePointBitmap = null;
        }
        if (questionPointBitmap != null) {
            questionPointBitmap.recycle();
            questionPointBitmap = null;
        }
        if (waveLineBitmap != null) {
            waveLineBitmap.recycle();
            waveLineBitmap = null;
        }
        ReadPageCache.clearAll();
        BookCatalogLoader.release();
        ReadStateManager.release();
        NoteManager.clear();
        isSoundPlaying = false;
        TtsHelper.release();
        resetSpeaking();
        ttsPlayer.release();
        super.onDestroy();
        // Dropping pending messages also ends the 30-second clock chain and any delayed 512
        // retries.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initViews() {
        // Spinner for the loading layout.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(1000);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setRepeatCount(Integer.MAX_VALUE);
        // 主布局
        rootView = (FrameLayout) findViewById(R.id.root_view);
        // Runs before showBeforeReadPage: a local catalog sets catalogLoader, so its ad data is
        // available. A catalog still being downloaded leaves it null, and the guide page is shown
        // instead.
        initBookCatalog();
        showBeforeReadPage();
        // 设置顶部和底部背景
        isNightMode = AppPreferences.getInstance().isNightModel();
        // The same background choice is made in settingChangeListener and getBackgroundBitmap:
        // black in night mode, else the theme's background.
        if (AppPreferences.getInstance().isNightModel()) {
            rootView.setBackgroundResource(R.drawable.black);
        } else {
            rootView.setBackgroundResource(ReadThemes.BACKGROUNDS[AppPreferences.getInstance().getReadTheme()]);
        }
        // 中间panel,包括页面显示(上下两排)
        readViewActionListener = new ReadView.ReadViewActionListener() {

            // A centre tap toggles both menu bars; an open question or note popup is closed before
            // the menus appear.
            @Override
            public void onCenterClick() {

                if (isMenuShowing()) {
                    hideMenu();
                } else {
                    if (faqPopup != null) {
                        if (faqPopup.isShowing()) {
                            faqPopup.dismiss();
                        }
                    }
                    showMenu();
                }
            }

            @Override
            public void onEditNote(int state, NoteData noteData) {

                StatisticsUtil.onEventYD_BJBJ(activity);
                Intent i = new Intent(activity, NoteActivity.class);
                i.putExtra("state_key", state);
                i.putExtra("note", noteData);
                activity.startActivityForResult(i, 1987);
            }

            @Override
            public void onNeedBuy(boolean isInWhite) {
                // For an unbought chapter, isInWhite opens the buy page. Otherwise the page is
                // refreshed, which shows it if ready or starts loading its chapter.
                if (isInWhite) {
                    Intent i = new Intent(ReadActivity.this, ReadBuyActivity.class);
                    i.putExtra("bookid", bookId);
                    startActivityForResult(i, 1987);
                } else {
                    onHtmlOrPageChanged();
                }
            }

            @Override
            public void onAskQuestion() {

                askQuestion();
            }

            @Override
            public void onShowFaqs(ArrayList<Faq> items) {

                if (faqPopup != null) {
                    faqPopup.showFaqs(items);
                } else {
                    faqPopup = new FaqPopup(activity,
                            readViewActionListener);
                    faqPopup.attachTo(rootView);
                    faqPopup.showFaqs(items);
                }
            }

            @Override
            public void onShowNotes(ArrayList<NoteData> items) {

                if (faqPopup != null) {
                    faqPopup.showNotes(items);
                } else {
                    faqPopup = new FaqPopup(activity,
                            readViewActionListener);
                    faqPopup.attachTo(rootView);
                    faqPopup.showNotes(items);
                }
            }

            @Override
            public void onSoundPanelToggle() {

                // Created on first use, added hidden at the bottom of rootView, and reused after
                // that.
                if (soundPanel == null) {
                    soundPanel = new SoundPanel(activity);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.BOTTOM;
                    rootView.addView(soundPanel.getView(), lp);
                    soundPanel.getView().setVisibility(View.GONE);
                }
                // Showing the panel pauses speech and hiding it resumes, on the engine in use.
                if (soundPanel.getView().getVisibility() == View.VISIBLE) {
                    resumeSpeaking();
                    soundPanel.hide();
                } else {
                    pauseSpeaking();
                    soundPanel.show();
                }
            }

            @Override
            public void onAddNote(int state, String noteQuoteContent) {
                Intent i = new Intent(activity, NoteActivity.class);
                i.putExtra("state_key", state);
                NoteData noteData = new NoteData();
                noteData.noteQuoteContent = noteQuoteContent;
                i.putExtra("note", noteData);
                activity.startActivityForResult(i, 1987);
            }
        };

        readView.setReadViewActionListener(readViewActionListener);
        // 进度dialog
        progressView = LayoutInflater.from(activity).inflate(R.layout.view_read_progress, null);
        progressLayout = progressView.findViewById(R.id.progress_lay);
        progressLayout.setVisibility(View.INVISIBLE);
        // 加载失败button
        loadFailButton = (Button) progressView.findViewById(R.id.load_fail);
        loadFailButton.setOnClickListener(loadFailClickListener);
        pageIndexText = (TextView) progressView.findViewById(R.id.page_index);
        timeText = (TextView) progressView.findViewById(R.id.time);
        batteryText = (TextView) progressView.findViewById(R.id.battery);
        chapterNameText = (TextView) progressView.findViewById(R.id.chapter_name);
        // Same color rule as updateTextColor: a fixed light gray at night, otherwise the theme's
        // entry in ReadThemes.TEXT_COLORS.
        int color = Color.parseColor(AppPreferences.getInstance().isNightModel()
                ? "#bcbfbe"
                : ReadThemes.TEXT_COLORS[AppPreferences.getInstance().getReadTheme()]);
        pageIndexText.setTextColor(color);
        timeText.setTextColor(color);
        batteryText.setTextColor(color);
        chapterNameText.setTextColor(color);
        rootView.addView(progressView);

        // 头部菜单栏
        topMenu = new TopMenu(activity);
        topMenu.setListener(topMenuListener);
        // Added over the whole root with MATCH_PARENT height and hidden until showMenu.
        topMenu.setBuy(isBuy);
        FrameLayout.LayoutParams lp_top = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp_top.gravity = Gravity.TOP;
        rootView.addView(topMenu.getView(), lp_top);
        topMenu.getView().setVisibility(View.GONE);
        // 底部菜单栏
        bottomMenu = new BottomMenu(activity);
        FrameLayout.LayoutParams lp_bottom = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp_bottom.gravity = Gravity.BOTTOM;
        rootView.addView(bottomMenu.getView(), lp_bottom);
        bottomMenu.getView().setVisibility(View.GONE);
        // The bottom menu and menuPopup share one listener, so either can trigger repagination or
        // a background change.
        bottomMenu.setListener(settingChangeListener);
        // 一级设置菜单
        menuPopup = new MenuPopup(activity);
        menuPopup.setListener(settingChangeListener);
        // These views come from the activity layout itself, not from progressView.
        loadingLayout = (LinearLayout) findViewById(R.id.read_progress);
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
        loadingText = (TextView) findViewById(R.id.tv_loading_text);
    }

    @Override
    protected void onDataLoaded() {

    }

    /**
     * Runs only for a book not yet marked as added to the shelf. It marks the book at once, so the
     * ad shows once per book, and only when a local catalog supplied ad data.
     */
    private void showBeforeReadPage() {

        ShelfDao shelfDao = new ShelfDao(this);
        shelfDao.checkBook(bookId);
        boolean isAddShelf = shelfDao.isAddShelf(bookId);
        if (!isAddShelf) {
            bootPageView = (LinearLayout) LayoutInflater.from(ReadActivity.this).inflate(
                    R.layout.view_read_boot_page, null);
            if (catalogLoader != null) {
                shelfDao.setAddShelf(bookId, 1);
                // 首次进入显示广告
                beforeReadView = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.brfore_read_layout, null);
                ImageView im = (ImageView) beforeReadView.findViewById(R.id.imgpage);
                WebView wb = (WebView) beforeReadView.findViewById(R.id.redwebview);
                // 注册广告类型
                String ad_type = catalogLoader.adType;
                // 注册广告图
                String ad_png_url = catalogLoader.adImageUrl;
                // 注册广告链接
                String ad_html_url = catalogLoader.adHtmlUrl;
                // Any touch on the web page ad closes it and moves on to the guide. Returning
                // false still lets the WebView handle the event.
                wb.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        rootView.removeView(beforeReadView);
                        showBootPage();
                        return false;
                    }
                });
                beforeReadView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rootView.removeView(beforeReadView);
                        showBootPage();
                    }
                });
                // Type "1" with an image URL shows the image and type "2" with a page URL shows
                // the page. The guide is shown directly only when both URLs are empty; any other
                // combination shows neither.
                if ("1".equals(ad_type) && StringUtil.isNotEmpty(ad_png_url)) {
                    rootView.addView(beforeReadView);
                    im.setVisibility(View.VISIBLE);
                    wb.setVisibility(View.GONE);
                    // 图片
                    loadAdImage(im, ad_png_url);
                } else if ("2".equals(ad_type) && StringUtil.isNotEmpty(ad_html_url)) {
                    rootView.addView(beforeReadView);
                    im.setVisibility(View.GONE);
                    wb.setVisibility(View.VISIBLE);
                    // 链接
                    wb.loadUrl(ad_html_url);
                } else if (StringUtil.isEmpty(ad_png_url) && StringUtil.isEmpty(ad_html_url)) {
                    showBootPage();
                }
            } else {
                showBootPage();
            }
        }
    }

    private void showBootPage() {
        // The guide appears only on the reader's very first run; the preference is cleared as soon
        // as it is shown.
        if (AppPreferences.getInstance().isReadFirstRun()) {
            rootView.addView(bootPageView);
            AppPreferences.getInstance().setReadFirstRun(false);
            bootPageView.setOnClickListener(bootPageClickListener);
        }
    }

    /** 图片加载 */
    private void loadAdImage(final ImageView imageView, String ad_png_url) {
        // Uses imageOptions from initImageLoader: memory and disk cache, stretched to the view,
        // RGB_565.
        imageLoader.displayImage(ad_png_url, imageView, imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                          FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // 换算缩放比例
                WindowManager wm = getWindowManager();
                // Example: a 720-pixel-wide image on a 1080-pixel-wide display gives scaleX 1.5.
                // The animation grows the image from nothing to that scale over 2000 ms, and
                // fillAfter keeps the final size.
                int bitmapWidth = loadedImage.getWidth();
                int displayWidth = wm.getDefaultDisplay().getWidth();
                int displayHeight = wm.getDefaultDisplay().getHeight();
                float scaleX = ((float) displayWidth) / bitmapWidth;
                float displayRatio = (float) (displayHeight / displayWidth);
                float scaleY = ((float) displayHeight) / loadedImage.getHeight();
                ScaleAnimation sc = new ScaleAnimation(0, scaleX, 0, scaleY,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                sc.setDuration(2000);
                sc.setFillAfter(true);
                // 设置开始ad图片的动画
                imageView.setAnimation(sc);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * 章节或页码变化后刷新界面
     */
    public void onHtmlOrPageChanged() {

        // Loaders call this from LoadContentThread, so all view work is posted to the UI thread.
        // Any exception hides the spinner and is only logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.debug(TAG, "HtmlOrPageChanged run...");
                    // 更新收藏UI
                    topMenu.setMarked(readView.isBookmarked());

                    String percent = BookCatalogLoader.getInstance().getReadPercent(ReadActivity.this,
                            ReadView.getHtmlIndex(), ReadView.getPageIndex());
                    // Without a percentage, the section page count is shown: page index 2 of 12
                    // pages reads "本节第 3/12 页".
                    if (StringUtil.isNotEmpty(percent)) {
                        pageIndexText.setText(percent + "%");
                    } else {
                        pageIndexText.setText("本节第 "
                                + ((ReadView.getPageIndex()) + 1)
                                + "/"
                                + BookCatalogLoader.getInstance().getChapters()
                                .get(ReadView.getHtmlIndex()).pages.size()
                                + " 页");
                    }

                    chapterNameText.setText(BookCatalogLoader.getInstance().getChapters()
                            .get(ReadView.getHtmlIndex()).title);
                    // The page is shown only when its chapter is paginated and cache slot 2 is in
                    // state 1, the value the read-aloud code also waits for. Otherwise the
                    // chapter's HTML is reloaded in the background.
                    if (BookCatalogLoader.isPageReady(activity, ReadView.getHtmlIndex(),
                            ReadView.getPageIndex()) &&
                            ReadPageCache.getInstance(2).state == 1) {
                        readView.setVisibility(View.VISIBLE);
                        loadFailButton.setVisibility(View.INVISIBLE);
                        hideLoading();
                        readView.invalidate();
                    } else {
                        readView.setVisibility(View.INVISIBLE);
                        loadFailButton.setVisibility(View.INVISIBLE);
                        currentHtmlIndex = ReadView.getHtmlIndex();
                        // 更新分页，读取该章内容
                        new HtmlLoadThread(handler, isBuy,
                                BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex())).start();
                    }
                } catch (Exception e) {
                    hideLoading();
                    LogHelper.debug(TAG, "HtmlOrPageChanged... exception = " + e.getMessage());
                }
            }
        });
    }

    /** 只有从目标控件startActivityForResult的跳转才会执行onActivityResult */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2001 comes back from the note screen: flag 102 updates one note, and flag
        // 101 reloads all notes and redraws.
        if (requestCode == 1987 && resultCode == 2001) {
            NoteData noteData = (NoteData) data.getSerializableExtra("note");
            if (noteData.flag == 102) {
                readView.updateNote(noteData.getNote());
            } else if (noteData.flag == 101) {
                readView.refreshNotes();
                readView.invalidate();
            }
        }
        // 阅读提问提交后，问题的内容记在书中的提问标记上
        if (requestCode == 256 && resultCode == RESULT_OK && data != null) {
            // After a question is submitted, its text is copied into the stored action with the
            // same oid, the one askQuestion saved.
            Faq asked = (Faq) data.getSerializableExtra("faq");
            NoteEntry question = readDb.queryAction(PageExtra.getAccountId(), asked.getOid());
            if (question != null) {
                question.content = asked.getFaqContent();
                readDb.insertAction(question);
            }
        }
        // Without a catalog nothing can be positioned, so the note and page refresh below is
        // skipped.
        if (BookCatalogLoader.getInstance().getChapters().size() == 0) {
            return;
        }
        // 加载笔记操作
        int pageIndex = -1;
        // A RESULT_OK with a chapter index is a jump request. It sets the same targetHtmlIndex,
        // offset and pid that loadHtmlFromFaq reads.
        if (requestCode == 1987 && data != null && resultCode == RESULT_OK) {
            // 笔记页面操作标志
            isFromNote = true;
            pageIndex = data.getIntExtra("pageIndex", -1);
            if (pageIndex != -1) {
                targetHtmlIndex = data.getIntExtra("pageIndex", -1);
                offset = data.getIntExtra("offset", 0);
                pid = data.getStringExtra("pid");
                readView.setHtmlIndex(targetHtmlIndex);
            }
        }
        // The state reload below runs for every result once a catalog exists, so notes changed on
        // other screens show up.
        ReadStateManager.getInstance(1).loadNotes(PageExtra.getAccountId());
        ReadStateManager.getInstance(2).loadNotes(PageExtra.getAccountId());
        ReadStateManager.getInstance(3).loadNotes(PageExtra.getAccountId());
        ReadPageCache.clearAll();
        readView.setPageIndex(ReadView.getPageIndex());
        readView.setVisibility(View.VISIBLE);
        readView.invalidate();
        readView.selectText = "";
        readView.selectNote = null;
        topMenu.setMarked(readView.isBookmarked());
        loadFailButton.setVisibility(View.INVISIBLE);
        readView.refreshNotes();
        // 从intent启动笔记
        if (pageIndex != -1) {
            // A jump repaginates through LoadContentThread. Result code 1 means the catalog or
            // content changed, so only the current page cache is reloaded and redrawn.
            new LoadContentThread().start();
        } else if (resultCode == 1) {
            // 目录和内容发生了变化
            ReadPageCache.getInstance(2).reload(ReadActivity.this);
            // 重新设置页面内容
            onHtmlOrPageChanged();
        }
        // The reply badge is refreshed after every returning screen.
        updateFaqCount();
    }

    /**
     * 初始化屏幕参数、书籍信息和背景图片
     */
    @Override
    protected void initData() {
        // Screen size and density go into the shared ReadConfig before any background or
        // pagination uses them. If this fails, the previous values stay.
        try {
            int[] wph = AppStringUtils.getScreenSize(this.getApplicationContext());
            ReadConfig.screenWidth = wph[0];
            ReadConfig.screenHeight = wph[1];
            ReadConfig.density = getApplicationContext().getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Extras used: from, oid, bookId, bookName, pageIndex (a chapter index, -1 if none) and
        // isBuy.
        String from = getIntent().getStringExtra("from");
        String oid = getIntent().getStringExtra("oid");
        // 获取bookId
        String bookId = getIntent().getStringExtra("bookId");
        // 获取bookName
        bookName = getIntent().getStringExtra("bookName");

        targetHtmlIndex = getIntent().getIntExtra("pageIndex", -1);

        isBuy = getIntent().getBooleanExtra("isBuy", false);

        // Opened from a question: the stored action overrides the book, chapter, offset and pid,
        // and counts the book as bought. Without a stored action the intent values stay, but
        // isFromNote is still set.
        if (StringUtil.isNotEmpty(from) && from.equals("faq")
                && StringUtil.isNotEmpty(oid)) {
            // 如果是来自笔记匹配
            isFromNote = true;
            String accountId = PageExtra.getAccountId();
            NoteEntry item = readDb.queryAction(accountId, oid);
            if (item != null) {
                bookId = item.bookId;
                targetHtmlIndex = item.htmlIndex;
                offset = item.offset;
                pid = item.pid;
                isBuy = true;
            }
        }

        // The static id changes only for a non-empty value, so an empty extra keeps the previous
        // reader's book.
        if (StringUtil.isNotEmpty(bookId)) {
            ReadActivity.bookId = bookId;
        }
        // 初始化当前亮度
        initBrightness();
        // 设置当前阅读亮度
        applyBrightness();
        // Created after the screen size is known, so the bitmap covers the whole screen.
        backgroundBitmap = ReadUtils.createBackground(AppPreferences.getInstance().isNightModel()
                ? R.drawable.black
                : ReadThemes.BACKGROUNDS[AppPreferences.getInstance().getReadTheme()], ReadConfig.screenWidth,
                ReadConfig.screenHeight, ReadActivity.this);
        notePointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_read_notepoint_normal);
        questionPointBitmap = BitmapFactory
                .decodeResource(getResources(), R.drawable.btn_question_notepoint_normal);
        waveLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.read_img_waveline);// 波线
        // The layout is set here, not in initViews, because readView is needed right below.
        setContentView(R.layout.activity_read_main);
        // 获取ReadView声明在布局文件中
        readView = (ReadView) findViewById(R.id.read);
        // 这里设置了当前阅读章节，0:当前第一章节
        readView.setHtmlIndex(0);
        // Chapter 0 is the default. A requested chapter index overrides it and marks a pending
        // jump for LoadContentThread; a question's passage is found by loadHtmlFromFaq instead.
        isJumpToPage = false;
        // 如果是跳转到指定页面
        if (targetHtmlIndex != -1) {
            // currentHtmlIndex is set as well, so loadCurrentHtml would open the same chapter when
            // no jump is pending.
            readView.setHtmlIndex(targetHtmlIndex);
            currentHtmlIndex = targetHtmlIndex;
            // A question target is placed by loadHtmlFromFaq using pid and offset; only a plain
            // chapter index uses loadJumpHtml.
            isJumpToPage = !isFromNote;
        }
    }

    @Override
    protected void initImageLoader() {
        // 广告图片显示配置
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The player is created here so it exists before any read-aloud call; onDestroy releases
        // it.
        ttsPlayer = new TtsPlayer(this);
    }

    /**
     * 本地没目录就请求
     */
    private void initBookCatalog() {
        LogHelper.debug(TAG, "initBookCatalog...");
        // Example: for a bought book the folder is the storage root, then the buy directory, then
        // the book id. isBuy picks the trial directory instead when false.
        String sdcardURL = Environment.getExternalStorageDirectory().toString() + File.separator;
        String bookFoldName = File.separator + bookId;
        // 判断是否为试读
        String bookDirectory = isBuy ? sdcardURL + AppUrls.getBuyBookDir() + bookFoldName
                : sdcardURL + AppUrls.getTrialBookDir() + bookFoldName;
        getBookDirectory(bookDirectory);
    }

    /**
     * 读取本地目录，没有则从网络获取
     */
    private void getBookDirectory(String strPath) {
        LogHelper.debug(TAG, "getBookDirectory... strPath " + strPath);
        // Looks for the catalog anywhere under the book folder; a missing folder returns null and
        // leads to the download.
        File catalogFile = findCatalogFile(strPath);
        if (catalogFile != null && catalogFile.exists()) {
            LogHelper.debug(TAG, "getBookDirectory... loading from local file");
            catalogLoader = BookCatalogLoader.getInstance();
            catalogLoader.load(catalogFile.getAbsolutePath(), bookId);
            if (catalogLoader.getChapters() != null && BookCatalogLoader.getInstance().getChapters().size() != 0) {
                // Resolves a question's chapter by section before the first load, so
                // LoadContentThread gets a chapter index.
                findChapterFromFaq();
                // 正文
                new LoadContentThread().start();
            } else {
                LogHelper.debug(TAG, "解析目录数据失败");
                // An unparsable or empty catalog is deleted, so the next retry downloads it again.
                catalogFile.delete();
                // 获取目录失败，给点击重新获取
                showLoadFail(true);
            }
        } else {
            // 本地目录不存在
            LogHelper.debug(TAG, "getBookDirectory... loading from net");
            final String time = DateUtils.formatTime(new Date());
            // The request is signed with a hash of the book id, the current time and the app key;
            // the time is also sent so the two can be checked together.
            String pkey = HashUtil
                    .hash(bookId + time + AppUrls.getPrivateKey());
            Map<String, String> params = new HashMap<String, String>();
            params.put("pkey", pkey);
            params.put("time", time);
            params.put("ebookid", bookId);
            String url = StringUtil.buildUrl(AppUrls.getApiUrl() + ApiConstants.BOOK_CATALOG,
                    params);
            // 没有本地目录就去请求
            CatalogRequest dirRequest = new CatalogRequest(bookId, PageExtra.isLoggedIn(), isBuy, url,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // The listener gets a Boolean. True runs initBookCatalog again, which
                            // now finds the downloaded file locally; false shows the catalog retry
                            // button.
                            handleResult((Boolean) response);
                        }

                        public void handleResult(Boolean response) {
                            if (response) {
                                // 网络请求获取到数据，刷新数据
                                LogHelper.debug(TAG,
                                        "获取书籍目录存储成功");
                                initBookCatalog();
                            } else {
                                LogHelper.debug(TAG,
                                        "获取书籍目录存储失败");
                                // 获取目录失败，给点击重新获取
                                showLoadFail(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogHelper.debug(TAG, "获取书籍目录存储error");
                    // 获取目录失败，给点击重新获取
                    showLoadFail(true);
                }
            }
            );
            // Volley delivers both callbacks on the main thread, so they may touch views directly.
            BaseApplication.getInstance().getRequestQueue().add(dirRequest);
        }
    }

    /**
     * 从答疑跳转时，根据章节id查找对应章节索引
     */
    private void findChapterFromFaq() {
        // Only used for question jumps that arrived without a chapter index. The first catalog
        // entry whose sectionId matches the stored action's becomes targetHtmlIndex.
        String from = getIntent().getStringExtra("from");
        // Only applies when no explicit chapter index arrived. It maps the action's sectionId to
        // its position in the catalog.
        if (targetHtmlIndex == -1 && StringUtil.isNotEmpty(from) && from.equals("faq")) {
            String oid = getIntent().getStringExtra("oid");
            String accountId = PageExtra.getAccountId();
            NoteEntry item = readDb
                    .queryAction(accountId, oid);
            if (item != null) {
                List<PageInfo> chapters = BookCatalogLoader
                        .getInstance().getChapters();
                if (chapters != null && chapters.size() > 0) {
                    for (int i = 0; i < chapters.size(); i++) {
                        // The first unit of the action's section wins. With no match, targetHtmlIndex stays -1.
                        if (item.sectionId.equals(chapters.get(i).sectionId)) {
                            targetHtmlIndex = i;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载指定跳转的章节
     */
    private boolean loadJumpHtml() {

        boolean isSuccess = false;
        // Parses the chapter ReadView already points to. The file name is the last segment of
        // htmlPath: "a/b/c.htm" gives "c.htm", read from the book's htm folder.
        if (BookCatalogLoader.getInstance().getChapters() != null
                && BookCatalogLoader.getInstance().getChapters().size() > 0) {
            try {
                String htmlName = "";
                if (BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex()) != null &&
                        BookCatalogLoader.getInstance().getChapters()
                                .get(ReadView.getHtmlIndex()).htmlPath != null) {
                    String[] htmlArray = BookCatalogLoader.getInstance()
                            .getChapters().get(ReadView.getHtmlIndex()).htmlPath.split("/");
                    if (htmlArray != null && htmlArray.length > 0) {
                        htmlName = htmlArray[htmlArray.length - 1];
                    }
                }
                // 当前指定html中是否存在
                isSuccess = BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex())
                        .parseHtml(activity,
                                ReadUtils.readHtml(
                                        (isBuy ? BUY_BOOK_PATH : TRIAL_BOOK_PATH) + "/" + bookId + "/htm/"
                                                + htmlName,
                                        isBuy));
                // On success the jump opens at page 0; onHtmlOrPageChanged refreshes the status
                // texts.
                if (isSuccess) {
                    // 设置当前页面
                    readView.setPageIndex(0);
                    onHtmlOrPageChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.debug(TAG, "getCruHtmlInfoTask e = " + e.getMessage());
                isLoadError = true;
                handler.sendEmptyMessage(257);
            }
        }
        // Cleared on success, failure and exception alike, so later loads take the normal path.
        isJumpToPage = false;
        return isSuccess;
    }

    /**
     * 获取当前这一章所在的小节及其所在页
     */
    private boolean loadHtmlFromFaq() {

        // Points both currentHtmlIndex and ReadView at the target chapter first, so the catch
        // block and later reloads use it.
        currentHtmlIndex = targetHtmlIndex;
        readView.setHtmlIndex(targetHtmlIndex);
        // 当前解压出来的内容分页后的集合
        if (BookCatalogLoader.getInstance().getChapters() == null) {
            return false;
        }
        // An index beyond the catalog returns false, which LoadContentThread reports as message
        // 256.
        if (BookCatalogLoader.getInstance().getChapters().size() <= ReadView.getHtmlIndex()) {
            return false;
        }
        boolean isSuccess = false;
        try {
            String htmlName = "";
            if (BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex()) != null &&
                    BookCatalogLoader.getInstance().getChapters()
                            .get(ReadView.getHtmlIndex()).htmlPath != null) {
                String[] htmlArray = BookCatalogLoader.getInstance()
                        .getChapters().get(ReadView.getHtmlIndex()).htmlPath.split("/");
                if (htmlArray != null && htmlArray.length > 0) {
                    htmlName = htmlArray[htmlArray.length - 1];
                }
            }
            isSuccess = BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex())
                    .parseHtml(activity,
                            ReadUtils.readHtml(
                                    (isBuy ? BUY_BOOK_PATH : TRIAL_BOOK_PATH) + "/" + bookId + "/htm/"
                                            + htmlName,
                                    isBuy));
            if (isSuccess) {
                // A pid of "0", or none (a catalog entry), opens the chapter at page 0.
                if (pid == null || pid.equalsIgnoreCase("0")) {
                    readView.setPageIndex(0);
                } else {
                    // Same search as in onNewIntent: the first page that starts past the target
                    // pid and offset means the target is on the page before; with no such page,
                    // the last page.
                    int findPosition = -1;
                    int nodeSize = BookCatalogLoader.getInstance().getChapters()
                            .get(ReadView.getHtmlIndex())
                            .getPages(activity)
                            .size();
                    for (int i = 0; i < nodeSize; i++) {
                        // 获取每页的firstLabelId
                        int firstLabelId = BookCatalogLoader
                                .getInstance().getChapters().get(ReadView.getHtmlIndex()).pages
                                .get(i).firstLabelId;
                        String startId = BookCatalogLoader
                                .getInstance().getChapters().get(ReadView.getHtmlIndex())
                                .getLabels(activity).get(firstLabelId).pid;
                        // 如果对应id相同
                        if (ReadStateManager.comparePid(startId, pid) == 0) {
                            // 根据截取
                            if (BookCatalogLoader.getInstance().getChapters()
                                    .get(ReadView.getHtmlIndex()).pages.get(i).offset > offset) {
                                findPosition = i - 1;
                                break;
                            }
                            // 如果对应没有相等，则根据大小比较判断是否需要前翻页
                        } else if (ReadStateManager.comparePid(startId, pid) > 0) {
                            findPosition = i - 1;
                            break;
                        }
                    }
                    // 笔记所在页
                    readView.setPageIndex(findPosition == -1 ? (BookCatalogLoader
                            .getInstance()
                            .getChapters().get(ReadView.getHtmlIndex()).pages.size() - 1) : findPosition);
                }
                onHtmlOrPageChanged();
                // The jump is done; later loads follow the normal path.
                isFromNote = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.debug(TAG, "getHtmlInfoFromFaq run...ex = " + e.getMessage());
            // On an exception the chapter still opens at page 0 and the question mode ends. Unlike
            // the other loaders, no 257 is sent, so the thread reports 256.
            readView.setHtmlIndex(targetHtmlIndex);
            readView.setPageIndex(0);
            onHtmlOrPageChanged();
            isFromNote = false;
        }
        return isSuccess;
    }

    /**
     * 加载当前章节
     */
    private boolean loadCurrentHtml() {
        // Reopens currentHtmlIndex at page 0; LoadContentThread only calls it with an index inside
        // the catalog.
        boolean isSuccess = false;
        try {
            String htmlName = "";// 取hmtl名称
            if (BookCatalogLoader.getInstance().getChapters().get(currentHtmlIndex) != null
                    && BookCatalogLoader.getInstance().getChapters().get(currentHtmlIndex).htmlPath != null) {
                String[] htmlArray = BookCatalogLoader.getInstance().getChapters()
                        .get(currentHtmlIndex).htmlPath
                        .split("/");
                if (htmlArray != null && htmlArray.length > 0) {
                    htmlName = htmlArray[htmlArray.length - 1];
                }
            }
            // 当前指定html中是否存在
            isSuccess = BookCatalogLoader.getInstance().getChapters().get(currentHtmlIndex)
                    .parseHtml(activity,
                            ReadUtils.readHtml(
                                    (isBuy ? BUY_BOOK_PATH : TRIAL_BOOK_PATH) + "/" + bookId + "/htm/"
                                            + htmlName,
                                    isBuy));
            if (isSuccess) {
                // 设置当前页面,设置为第0页
                readView.setHtmlIndex(currentHtmlIndex);
                readView.setPageIndex(0);
                onHtmlOrPageChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.debug(TAG, "getCruHtmlInfoTask e = " + e.getMessage());
            isLoadError = true;
            handler.sendEmptyMessage(257);
        }
        return isSuccess;
    }

    /** 加载上次阅读位置所在章节 */
    private boolean loadLastReadHtml() {

        // Reopens the saved position. The saved pid is parsed as an integer label id, not compared
        // as a pid string like the question loaders do.
        boolean isSuccess = false;

        Integer savedHtmlIndex;
        Integer positionLabelId;
        // 获取上次阅读位置
        Map<String, Object> savedPosition = readDb
                .queryReadPosition(PageExtra.getAccountId(), bookId);
        if (savedPosition != null && savedPosition.get("html_index") != null && savedPosition.get("pid") != null) {
            savedHtmlIndex = (Integer) savedPosition.get("html_index");
            positionLabelId = Integer.parseInt((String) savedPosition.get("pid"));
        } else {
            savedHtmlIndex = null;
            positionLabelId = null;
        }
        // The saved position is used only when both values exist and no explicit jump is pending.
        // Otherwise chapter 0 opens.
        if (savedHtmlIndex != null && positionLabelId != null && !isJumpToPage) {
            currentHtmlIndex = savedHtmlIndex;
            readView.setHtmlIndex(savedHtmlIndex);
            // 获取savedHtmlIndex的html文件名
            if (BookCatalogLoader.getInstance().getChapters() != null
                    && BookCatalogLoader.getInstance().getChapters().size() > savedHtmlIndex) {
                // A saved chapter index beyond the catalog skips this block, and the method
                // returns false.
                try {
                    String htmlName = "";
                    if (BookCatalogLoader.getInstance().getChapters().get(savedHtmlIndex) != null &&
                            BookCatalogLoader.getInstance().getChapters().get(savedHtmlIndex).htmlPath
                                    != null) {
                        String[] htmlArray = BookCatalogLoader
                                .getInstance().getChapters().get(savedHtmlIndex).htmlPath.split("/");
                        if (htmlArray != null && htmlArray.length > 0) {
                            htmlName = htmlArray[htmlArray.length - 1];
                        }
                    }
                    isSuccess = BookCatalogLoader.getInstance().getChapters().get(savedHtmlIndex)
                            .parseHtml(activity,
                                    ReadUtils.readHtml(
                                            (isBuy ? BUY_BOOK_PATH
                                                    : TRIAL_BOOK_PATH) + "/" + bookId + "/htm/"
                                                    + htmlName,
                                            isBuy));
                    if (isSuccess) {
                        // 设置当前页面
                        if (positionLabelId != 0) {
                            int findPosition = -1;
                            int nodeSize = BookCatalogLoader.getInstance().getChapters()
                                    .get(ReadView.getHtmlIndex()).pages.size();
                            // Example: pages whose first label ids are 0, 14 and 30, with saved
                            // label 20. Pages 0 and 1 start at or before 20, page 2 starts after
                            // it, so page 1 is chosen. Saved label 40 matches no page and opens
                            // the last one.
                            for (int i = 0; i < nodeSize; i++) {
                                int index = BookCatalogLoader
                                        .getInstance().getChapters().get(ReadView.getHtmlIndex()).pages
                                        .get(i).firstLabelId;
                                if (index <= positionLabelId) {
                                    continue;
                                }
                                findPosition = i - 1;
                                break;
                            }
                            readView.setPageIndex(findPosition == -1 ? nodeSize - 1 : findPosition);
                        } else {
                            readView.setPageIndex(0);
                        }
                        onHtmlOrPageChanged();
                    }
                    // Returns from inside the try, so the final return false is only reached when
                    // nothing was loaded.
                    return isSuccess;
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.debug(TAG, "getCruHtmlInfoTask e = " + e.getMessage());
                    readView.setHtmlIndex(savedHtmlIndex);
                    readView.setPageIndex(0);
                    isLoadError = true;
                    handler.sendEmptyMessage(257);
                    return isSuccess;
                }
            }
        } else {
            LogHelper.debug(TAG, "getCruHtmlInfoTask run..Line 1134 else");
            if (BookCatalogLoader.getInstance().getChapters() != null
                    && BookCatalogLoader.getInstance().getChapters().size() > 0) {
                // No saved position, or a jump is pending: the first chapter opens at page 0.
                currentHtmlIndex = 0;
                try {
                    String htmlName = "";
                    if (BookCatalogLoader.getInstance().getChapters().get(0) != null &&
                            BookCatalogLoader.getInstance().getChapters().get(0).htmlPath != null) {
                        String[] htmlArray = BookCatalogLoader.getInstance()
                                .getChapters().get(0).htmlPath.split("/");
                        if (htmlArray != null && htmlArray.length > 0) {
                            htmlName = htmlArray[htmlArray.length - 1];
                        }
                    }
                    isSuccess = BookCatalogLoader.getInstance().getChapters().get(0)
                            .parseHtml(activity,
                                    ReadUtils.readHtml(
                                            (isBuy ? BUY_BOOK_PATH : TRIAL_BOOK_PATH) + "/" + bookId + "/htm/"
                                                    + htmlName,
                                            isBuy));
                    if (isSuccess) {
                        readView.setHtmlIndex(0);
                        readView.setPageIndex(0);
                        onHtmlOrPageChanged();
                    }
                    return isSuccess;
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.debug(TAG, "getCruHtmlInfoTask run..Line 1200 ex = " + e.getMessage());
                    isLoadError = true;
                    handler.sendEmptyMessage(257);
                    return isSuccess;
                }
            }
        }
        return false;
    }

    /**
     * Searches strPath recursively for the catalog file. File names are lowercased before
     * comparison, so the configured catalog name must be lowercase to match.
     */
    public File findCatalogFile(String strPath) {
        File dir = new File(strPath);
        File[] files = dir.listFiles();
        File catalogFile = null;
        // An unreadable or missing folder gives null, which the caller treats as "download the
        // catalog".
        if (files == null)
            return null;// 判断目录下是不是空的
        // Depth first: a subfolder is searched as soon as it is met, so a match deeper in an
        // earlier folder wins over a later file. listFiles has no defined order.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {// 判断是否文件夹
                catalogFile = findCatalogFile(files[i].getAbsolutePath());// 调用自身,查找子目录
                if (catalogFile != null)
                    return catalogFile;
            } else {
                String fileName = files[i].getName().toLowerCase(Locale.getDefault());
                if ((AppUrls.getCatalogFileName().equals(fileName))) {
                    String strFileName = files[i].getAbsolutePath();
                    LogHelper.debug("getSDBookDirectory", "FilePath = " + strFileName);
                    return catalogFile = new File(strFileName);
                }
            }
        }
        return catalogFile;
    }

    /**
     * 夜间模式设置字体颜色
     */
    private void updateTextColor() {

        // Same colors as initViews: fixed light gray at night, else the theme's text color.
        String colorStr;
        if (AppPreferences.getInstance().isNightModel()) {
            colorStr = "#bcbfbe";
        } else {
            colorStr = ReadThemes.TEXT_COLORS[AppPreferences.getInstance()
                    .getReadTheme()];
        }
        pageIndexText.setTextColor(Color.parseColor(colorStr));
        timeText.setTextColor(Color.parseColor(colorStr));
        batteryText.setTextColor(Color.parseColor(colorStr));
        chapterNameText.setTextColor(Color.parseColor(colorStr));
    }

    /**
     * 设置当前时间
     */
    private void updateTime() {

        // "hh" is the 12-hour clock without an AM/PM marker: 14:05 shows as "02:05".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
        timeText.setText(sdf.format(new Date()));
    }

    public void hideMenu() {
        // Also closes the settings popup, so a centre tap or a started read-aloud leaves no menu
        // open.
        bottomMenu.hide();
        topMenu.hide();
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }

    public void showMenu() {

        bottomMenu.show();
        topMenu.show();
    }

    public boolean isMenuShowing() {
        // Only the bottom bar is checked; showMenu and hideMenu always change both bars together.
        return (View.VISIBLE == bottomMenu.getView().getVisibility());
    }

    @Override
    protected void onSyncStart() {
        // Sync on entry uses "synctime_read_in".
        startSync("synctime_read_in");
    }

    /**
     * 开始同步笔记
     */
    private void startSync(String synctime) {
        // 如果获得网络连接
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // 如果是已购学员同步自己的笔记
            if (PageExtra.isLoggedIn() &&
                    isBuy &&
                    StringUtil.isNotEmpty(bookId)) {
                // 启动一个后台服务
                Intent syncIntent = new Intent(activity, SyncActionService.class);
                // Syncs only with a network, a logged-in account, a bought book and a non-empty
                // book id; the service gets the book id, name and sync tag.
                syncIntent.putExtra("bookId", bookId);
                syncIntent.putExtra("bookName", bookName);
                syncIntent.putExtra("syncTime", synctime);
                activity.startService(syncIntent);
            }
        }
    }

    private void showLoadFail(boolean loadFail) {
        // The bookmark icon is cleared because no page is on screen.
        topMenu.setMarked(false);
        if (loadFail) {
            LogHelper.debug(TAG, "获取目录失败，点击重试");
            loadFailButton.setText("获取目录失败，点击重试");
        } else {
            // For a content failure the chapter title stays visible. An unbought, non-trial
            // chapter gets the purchase text; anything else gets the content retry text.
            if (currentHtmlIndex >= 0 && currentHtmlIndex < BookCatalogLoader.getInstance().getChapters().size()) {
                pageIndexText.setText("");
                chapterNameText.setText(BookCatalogLoader.getInstance().getChapters()
                        .get(currentHtmlIndex).title);

                if (!isBuy &&
                        !((PageInfo) BookCatalogLoader.getInstance().getChapters().get(currentHtmlIndex)).isTrial) {
                    LogHelper.debug(TAG, "非试读章节，点击去购买");
                    loadFailButton.setText("非试读章节，点击去购买");
                } else {
                    LogHelper.debug(TAG, "获取内容失败，点击重试");
                    loadFailButton.setText("获取内容失败，点击重试");
                }
            } else {
                LogHelper.debug(TAG, "获取内容失败，点击重试 line 1528");
                loadFailButton.setText("获取内容失败，点击重试");
            }
        }

        // The button is shown over a visible reading view and the spinner is hidden.
        readView.setVisibility(View.VISIBLE);
        hideLoading();
        loadFailButton.setVisibility(View.VISIBLE);
    }

    private void startFaqAsk(Faq faq) {
        StatisticsUtil.onEventYD_TW(activity);
        // Pending actions are saved before leaving, so the new question's action is stored when
        // the answer screen returns.
        NoteManager.getInstance().saveActions();

        Bundle bundle = new Bundle();
        // 0是ask，1是againask
        bundle.putString("askOrAgainAsk", "0");
        // 2是阅读提问
        bundle.putString("faqType", "2");
        // "askOrAgainAsk" "0" marks a new question and "faqType" "2" a question raised while
        // reading; the result comes back with request 256.
        bundle.putSerializable("faq", faq);
        Intent intent = new Intent(activity, CommonFaqAskActivity.class);
        intent.putExtra("value", bundle);
        activity.startActivityForResult(intent, 256);
    }

    /**
     * 对当前选中内容提问
     */
    private void askQuestion() {
        StatisticsUtil.onEventYD_ASK(activity);
        // Taps within 1000 of the previous one are ignored.
        if (!ClickGuard.isFastClick(1000)) {
            try {
                // A null action means nothing is selected to ask about, so the reader shows a
                // message instead.
                NoteEntry action = NoteManager.getInstance().createAction(PageExtra.getAccountId(), NoteEntry.TYPE_QUESTION);
                if (action == null) {
                    ToastUtil.show(this, R.string.read_action_is_empty);
                    return;
                }
                action.htmlIndex = ReadView.getHtmlIndex();
                action.actionType = NoteEntry.TYPE_QUESTION;
                // Added to the in-memory list and to the database before asking. The stored
                // action's oid is how onActivityResult and question jumps find this passage later.
                ReadStateManager.getDefault().actions.add(action);
                readDb.insertAction(action);
                faq = new Faq();
                faq.setOid(action.actionId);
                faq.setQuoteContent(action.quote);
                faq.setIsAnswer("0");
                faq.setBookName(bookName);
                faq.setSectionId(action.sectionId);
                faq.setChapterName(BookCatalogLoader.getInstance().getChapters()
                        .get(ReadView.getHtmlIndex()).chapterName);
                // the passage's reading unit is the piece the question is filed under
                PageInfo piece = BookCatalogLoader.getInstance().getChapters().get(ReadView.getHtmlIndex());
                // The question is filed under the current reading unit: its id and title become
                // the piece id and name.
                faq.setPieceId(piece.id);
                faq.setPieceName(piece.title);
                faq.setBookId(bookId);
                faq.setSectionName(action.sectionName);
                faq.setStartPosition(String.valueOf(action.startPosition));
                faq.setEndPosition(String.valueOf(action.endPosition));
                faq.setChapterId("" + action.chapterId);
                faq.setFaqType("2");
                faq.setStartPtag(action.startLabel);
                faq.setEndPtag(action.endLabel);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            startFaqAsk(faq);
        }
    }

    public Bitmap getBackgroundBitmap() {
        // Rebuilt when it is missing or recycled, for example after a settings change or onDestroy
        // recycled the static bitmap.
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
            backgroundBitmap = ReadUtils.createBackground(AppPreferences.getInstance().isNightModel()
                    ? R.drawable.black
                    : ReadThemes.BACKGROUNDS[AppPreferences.getInstance().getReadTheme()],
                    ReadConfig.screenWidth, ReadConfig.screenHeight, this);
        }
        return backgroundBitmap;
    }

    /**
     * 显示加载进度
     */
    private void showLoading() {
        // Posting lets LoadContentThread call this. The handler was created on the main thread, so
        // the view work runs there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.debug(TAG, "showZBDialog--------------------------------");
                loadingImage.startAnimation(loadingAnimation);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中...");
            }
        });
    }

    /**
     * 隐藏加载进度
     */
    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A load can report before initViews has found the loading layout; the null check
                // skips that case.
                if (loadingLayout != null) {
                    LogHelper.debug(TAG, "hideZBDialog--------------------------------");
                    loadingLayout.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                }
            }
        });
    }

    /**
     * 设置电池电量显示
     */
    private void updateBattery(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        if (AppPreferences.getInstance().isNightModel()) {
            // Night mode and themes 1 and 3 use the light icons, all other themes the dark ones.
            batteryText.setBackgroundResource(whiteBatteryIcons[(batteryLevel + 5) / 10]);
        } else if (AppPreferences.getInstance().getReadTheme() != 1
                && AppPreferences.getInstance().getReadTheme() != 3) {
            batteryText.setBackgroundResource(batteryIcons[(batteryLevel + 5) / 10]);
        } else {
            batteryText.setBackgroundResource(whiteBatteryIcons[(batteryLevel + 5) / 10]);
        }
    }

    /**
     * Picks a loader. A pending jump with a chapter set uses loadJumpHtml. Otherwise a question
     * target uses loadHtmlFromFaq, and the rest use loadCurrentHtml for an index inside the
     * catalog, else loadLastReadHtml.
     */
    class LoadContentThread extends Thread {

        @Override
        public void run() {
            LogHelper.debug(TAG, "getCruHtmlInfoTask run...");
            // Reset on every run, so an error from an earlier load does not block this one's
            // result.
            isLoadError = false;
            // 显示加载进度
            showLoading();
            boolean hasSet = false;
            /** 判断是否跳转到指定页面 */
            if (ReadView.getHtmlIndex() == -1 || !isJumpToPage) {
                if (ReadView.getHtmlIndex() == -1 || !isFromNote) {
                    if (currentHtmlIndex >= 0
                            && currentHtmlIndex < BookCatalogLoader.getInstance().getChapters().size()) {
                        hasSet = loadCurrentHtml();
                    } else {
                        hasSet = loadLastReadHtml();
                    }
                } else {
                    // 笔记
                    hasSet = loadHtmlFromFaq();
                }
            } else {
                // 跳转到指定页面
                hasSet = loadJumpHtml();
            }
            LogHelper.debug(TAG, "getCruHtmlInfoTask run...isSuecce = " + hasSet);

            // 加载过程中没有发生异常
            if (!isLoadError) {
                // When a loader caught an exception it already sent 257; otherwise 255 means
                // placed and 256 means nothing could be loaded.
                if (hasSet) {
                    handler.sendEmptyMessage(255);
                } else {
                    handler.sendEmptyMessage(256);
                }
            }
            super.run();
        }
    }

    /**
     * Message codes: 255 load done, 256 nothing loaded, 257 load error, 428 clock tick, 430 and
     * 431 chapter content ready or failed, 512 a sentence finished speaking.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 255:// 分页读取数据正常
                    LogHelper.debug("TAG", "CODE_OF_LOAD_COMPLETE");
                    readView.invalidate();
                    readView.setVisibility(View.VISIBLE);
                    loadFailButton.setVisibility(View.INVISIBLE);
                    hideLoading();
                    // The background kept by a settings change is recycled only once the reload
                    // has finished.
                    if (oldBackgroundBitmap != null) {
                        oldBackgroundBitmap.recycle();
                        oldBackgroundBitmap = null;
                    }
                    // 预加载下一章
                    if (BookCatalogLoader.getInstance().getChapters().size() > ReadView.getHtmlIndex() + 1) {
                        PageInfo nextChapter = BookCatalogLoader.getInstance().getChapters()
                                .get(ReadView.getHtmlIndex() + 1);
                        // Neighbouring chapters are preloaded only when the book is bought or the
                        // chapter is a trial chapter.
                        if (nextChapter == null || isBuy || nextChapter.isTrial) {
                            new ChapterLoadThread(isBuy, nextChapter).start();
                        }
                    } // 当有上一章数据时读取上一章
                    // The previous chapter exists only from index 1 up.
                    if (BookCatalogLoader.getInstance().getChapters().size() > ReadView.getHtmlIndex() - 1
                            && ReadView.getHtmlIndex() >= 1) {
                        PageInfo previousChapter = BookCatalogLoader.getInstance().getChapters()
                                .get(ReadView.getHtmlIndex() - 1);
                        if (previousChapter == null || isBuy || previousChapter.isTrial) {
                            new ChapterLoadThread(isBuy, previousChapter).start();
                        }
                    }
                    break;
                case 256:// 分页读取数据异常
                    LogHelper.debug("TAG", "CODE_OF_LOAD_FAIL");
                    showLoadFail(false);
                    readView.setVisibility(View.VISIBLE);
                    // After the failure button is set, onHtmlOrPageChanged runs again and may
                    // start another background load of the chapter.
                    onHtmlOrPageChanged();
                    if (oldBackgroundBitmap != null) {
                        oldBackgroundBitmap.recycle();
                        oldBackgroundBitmap = null;
                    }
                    break;
                // The loader already recorded the error; only the spinner is hidden.
                case 257:// 分页读取数据出现错误
                    hideLoading();
                    break;
                // Redraws the clock and schedules itself every 30 seconds; onPause and onDestroy
                // end the chain.
                case 428:
                    updateTime();
                    // 每隔30秒刷新一次时间
                    handler.sendEmptyMessageDelayed(428, 30 * 1000);
                    break;
                // Content is ready, so the whole load decision runs again on a new thread.
                case 430:
                    LogHelper.debug("TAG", "ReadConfig.GET_HTML_CONTENT_OK");
                    new LoadContentThread().start();
                    break;
                case 431:
                    LogHelper.debug("TAG", "ReadConfig.GET_HTML_CONTENT_FAIL");
                    showLoadFail(false);
                    break;
                // A sentence finished: the next sentence on the page is spoken; at the page's end
                // the reader moves to the next page or stops.
                case 512:
                    // 朗读完成-回调
                    if (isSoundPlaying) {
                        // Created if the first sentence was started before any listener existed.
                        if (ttsListener == null) {
                            ttsListener = new TtsListener();
                        }
                        // 当前页还有未朗读的句子
                        if (speakingContents.length > speakingIndex + 1) {
                            LogHelper.debug(TAG,
                                    "CODE_OF_SOUND_FINASH SpeakingContentIndex: "
                                            + speakingIndex);
                            // Moves to the next sentence; its label markers are highlighted and
                            // its text spoken.
                            speakingIndex++;
                            String str = speakingContents[speakingIndex];
                            String[] splitArray = str.split("<labelId>");
                            // 初始化书的当前朗读位置
                            readView.setSpeakingLabels(splitArray);
                            speak(splitArray[0]);
                            break;
                        }
                        // 播放到了该页最后一个句子
                        if (readView.hasNextPage()
                                && ReadPageCache.getInstance(3).state != 3) {
                            // 下一页还没有准备好，等待后重试
                            if (ReadPageCache.getInstance(3).state != 1) {
                                // On the first wait the page is turned and the highlight cleared
                                // at once; later waits only retry, until the limit stops playback.
                                if (soundWaitTime == delayTime) {
                                    LogHelper.debug(TAG,
                                            "CODE_OF_SOUND_FINASH DELAYE_UPDATE_TIME: " + speakingIndex);
                                    readView.turnNextPage();
                                    readView.setSpeakingLabels(null);
                                } else if (soundWaitTime >= 12000) {
                                    stopSoundPlaying();
                                    break;
                                }
                                // Each retry adds 3000 and schedules 512 again after 3000 ms.
                                soundWaitTime = soundWaitTime + delayTime;
                                handler.sendEmptyMessageDelayed(512, delayTime);
                                break;
                            }
                            String pageContent;
                            // After waiting, the page was already turned, so its text is in slot
                            // 2; on the first pass the next page is still in slot 3.
                            if (soundWaitTime > delayTime) {
                                pageContent = ReadPageCache.getInstance(2).getContent();
                            } else {
                                pageContent = ReadPageCache.getInstance(3).getContent();
                            }
                            // 如果没有可朗读内容，继续等待
                            if (StringUtil.isEmpty(pageContent)) {
                                // A page with nothing to read is turned and the next one tried
                                // 2000 ms later.
                                LogHelper.debug(TAG, "CODE_OF_SOUND_FINASH bitmapContent is empty");
                                readView.turnNextPage();
                                handler.sendEmptyMessageDelayed(512, 2000);
                                break;
                            }
                            formatSpeakingContent(pageContent);
                            // Starts the new page at its first sentence, index 0.
                            speakingIndex = -1;
                            speakingIndex++;
                            String[] splitArray = speakingContents[speakingIndex].split("<labelId>");
                            readView.setSpeakingLabels(splitArray);
                            // On the first pass the page is turned only now, after its text was
                            // read; after waiting, the counter goes back to 3000 for the next
                            // page.
                            if (soundWaitTime == delayTime) {
                                readView.turnNextPage();
                            } else {
                                soundWaitTime = delayTime;
                            }
                            speak(splitArray[0]);
                            break;
                        }
                        // 没有下一页或下一页不能使用
                        stopSoundPlaying();
                    }
                    // Also reached when playback already stopped; a late completion does nothing.
                    break;
                default:
                    break;
            }
        }
    };

    public void updateFaqCount() {
        // Logged out readers see no badge. Otherwise the stored count of new replies for this book
        // is parsed: 0 hides the badge, 150 shows "99+".
        if (!PageExtra.isLoggedIn()) {
            topMenu.hideFaqCount();
        } else {
            // 获取当前图书的新回复数量
            String newReplyCount = FaqStore.getPreference(getApplicationContext(), bookId);
            int count = Integer.parseInt(newReplyCount);
            LogHelper.debug(TAG, "answerFaqCount = " + newReplyCount);
            if (count > 0) {
                if (count > 99) {
                    topMenu.showFaqCount("99+");
                } else {
                    topMenu.showFaqCount(String.valueOf(count));
                }
            } else {
                topMenu.hideFaqCount();
            }
        }
    }

    /**
     * 获取当前亮度
     */
    private void initBrightness() {

        // Read once in initData, before applyBrightness changes it.
        systemBrightness = ReadUtils.getBrightness(this);
    }

    /**
     * 设置当前阅读亮度
     */
    private void applyBrightness() {

        // Applied in initData and again on every resume, since onPause gives the brightness back.
        ReadUtils.setBrightness(this, AppPreferences.getInstance().getBrightness());
    }

    /**
     * 恢复进入阅读前的亮度
     */
    private void restoreBrightness() {

        // Runs on every pause, so other screens see the system brightness.
        ReadUtils.restoreBrightness(this, systemBrightness);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first stops read-aloud. Without overlays, an idle reading view closes popups and
        // ads one at a time before saving the position and leaving. A busy view consumes the key.
        // With an overlay showing, back removes the overlays and closes the reader.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 如果处于朗读状态,点击返回键取消语音朗读
                if (isSoundPlaying) {
                    // Both engines are stopped here, whichever was speaking.
                    TtsHelper.getInstance(activity).stop();
                    ttsPlayer.stop();
                    resetSpeaking();
                    ToastUtil.show(activity, R.string.close_sound_playing);
                    if (soundPanel != null && soundPanel.isShowing()) {
                        // 停止播放后关闭播放浮层
                        soundPanel.hide();
                    }
                    // Clearing the flag keeps a late completion from restarting playback in
                    // message 512.
                    isSoundPlaying = false;
                    break;
                } else if ((bootPageView == null || bootPageView.getParent() == null)
                        && (beforeReadView == null || beforeReadView.getParent() == null)) {
                    // While the view is not idle the key is consumed and nothing happens.
                    if (readView.isIdle()) {
                        if (menuPopup.isShowing()) {
                            menuPopup.dismiss();
                        } else if (faqPopup != null && faqPopup.isShowing()) {
                            faqPopup.dismiss();
                        } else if (registerAdView != null && registerAdView.getParent() != null) {
                            rootView.removeView(registerAdView);
                            registerAdView = null;
                        } else {
                            // The position is saved before the default back handling closes the
                            // screen.
                            readView.saveReadPosition();
                            result = super.onKeyDown(keyCode, event);
                        }
                    }
                } else {
                    // 移除广告和引导页
                    if (bootPageView != null) {
                        // Overlays are removed before finish, and the reader closes without saving
                        // the read position.
                        rootView.removeView(bootPageView);
                        bootPageView = null;
                    }
                    if (beforeReadView != null) {
                        rootView.removeView(beforeReadView);
                        beforeReadView = null;
                    }
                    finish();
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * 格式化说话内容
     */
    private void formatSpeakingContent(String content) {

        LogHelper.debug(TAG, "formatSpeakingContent content: " + content);
        // Empty content keeps the previous sentences; the caller checks the content itself before
        // speaking.
        if (StringUtil.isNotEmpty(content)) {
            // 句子截取</labelId>
            speakingContents = content.split("</labelId>");
        }
    }

    /**
     * 初始化朗读窗口
     */
    public void resetSpeaking() {

        try {
            // Clears the highlight along with the index; exceptions are only printed, since this
            // also runs from onDestroy.
            speakingIndex = -1;
            readView.setSpeakingLabels(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 朗读时退后台触发，显示朗读浮层
     */
    public void showSoundPanel() {

        // 如果朗读状态,播放时进入非阅读界面显示对应view
        if (isSoundPlaying) {
            // Leaving the screen while speaking pauses speech and shows the panel; its toggle
            // resumes speech later.
            if (soundPanel == null) {
                soundPanel = new SoundPanel(activity);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                rootView.addView(soundPanel.getView(), lp);
                soundPanel.getView().setVisibility(View.GONE);
            }
            pauseSpeaking();
            soundPanel.show();
        }
    }

    /**
     * Receives callbacks from both speech engines; only completion is acted on.
     */
    private class TtsListener implements SynthesizerListener {

        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void onCompleted(SpeechError error) {

            // 播放成功后继续朗读下一句
            if (error == null) {
                // Only an error-free completion sends 512, so after an error no next sentence is
                // spoken.
                handler.sendEmptyMessage(512);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    }

}
