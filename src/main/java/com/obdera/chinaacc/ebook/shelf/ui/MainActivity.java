/*
 * Hosts the main screen, swapping one content container between the shelf/shop, exam, FAQ,
 * purchased-books and more-apps fragments. onNavigate and onNewIntent route tab ids to showTab,
 * which builds one transaction per call: it hides the current tab's fragments, adds the target
 * fragment on first use or shows and refreshes it later, records the new tab and commits. The last
 * digit of a tab id selects the tab, so 102, 202 and 302 all mean the exam tab. Which exam page
 * appears depends on the static examQuesMode flag and the stored exam ebook id, both shared with
 * other code.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.AlreadyBuyBooksActivity;
import com.obdera.chinaacc.ebook.app.ui.BookShelfShopFragment;
import com.obdera.chinaacc.ebook.app.ui.SettingMoreAppActivity;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllBookFrag;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookDetailFrag;
import com.obdera.chinaacc.ebook.exam.ui.ExamQuesDetailFrag;
import com.obdera.chinaacc.ebook.faq.ui.MyAllFaqsAct;
import com.obdera.chinaacc.ebook.permison.PermissionRequester;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.update.UpdateChecker;
import com.obdera.frame.util.StringUtil;

/**
 * 主页面
 * 
 */
public class MainActivity extends BaseUiActivity implements View.OnClickListener {
	/**
	 * Assigned in onCreate just before showTab(-1), which uses it; showTab must never run before
	 * that point.
	 */
	private FragmentManager fragmentManager;
	/** 当前显示的 */
	private int currentTab;
	/** 上次显示的 */
	private int lastTab;
	/** 已购书籍Fragment */
	private AlreadyBuyBooksActivity alreadyBuyBooks;
	/** 更多应用Fragment */
	private SettingMoreAppActivity settingMoreApp;
	/** 主界面 */
	public BookShelfShopFragment bookShelfFragment;
	/** 考试 */
	private ExamAllBookFrag allBookFragment;
	/**
	 * The three exam fragments all belong to tab 2, and showTab shows only one of them at a time,
	 * chosen by examQuesMode and the stored exam ebook id.
	 */
	private ExamBookDetailFrag bookDetailFragment;
	private ExamQuesDetailFrag quesDetailFragment;
	/** FAQs */
	private MyAllFaqsAct faqsActivity;

	FrameLayout rootView;

	/** 是否处于刷题状态 */
	public static boolean examQuesMode = false;
	private UpdateChecker updateChecker;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fragments are not restored from a saved state: the tab fields start null, so showTab adds
		// fresh ones, and restored ones would stay under them.
		super.onCreate(null);
		LogHelper.debug("MainActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		rootView = (FrameLayout) findViewById(R.id.rootview);
		initViews();
		fragmentManager = getSupportFragmentManager();//使用v4
		// -1 marks the first launch; showTab turns it into tab 1 and sets no slide animation for
		// it.
		showTab(-1);
		// Both callbacks are empty, so granting or denying phone-state and storage access does not
		// change what this screen shows.
		PermissionRequester.request(this, new PermissionCallback() {

			@Override
			public void onGranted() {
			}

			@Override
			public void onDenied() {
			}
		}, getString(R.string.permission_storeage_and_phone_state_title), getString(R.string.permission_storeage_and_phone_state_content), Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// The "SPLASH" label is passed to the checker, and the instance is kept in a field for the
		// life of the activity.
		updateChecker = new UpdateChecker(this, "SPLASH");
		updateChecker.check();
	}

	/**
	 * True only between onResume and onPause; it is public and static so code outside this class
	 * can tell whether the main screen is in the foreground.
	 */
	public static boolean resumed = false;

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.resumed = true;
	};

	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.resumed = false;
	};

	/**
	 * 返回当前tab
	 */
	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * 设置当前tab
	 */
	private void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
		// Keeps the highlighted item of the inherited leftMenu in step with the tab that is
		// actually shown.
		leftMenu.selectMenuItem(currentTab);
	}

	/**
	 * 切换Tab
	 */
	@Override
	public void onNavigate(int tabId) {
		// Only the last digit is compared, so with currentTab 2 an id of 102 or 202 counts as
		// reselecting the current tab.
		if (tabId % 10 == currentTab) {
			// Reselecting the current tab while the sliding menu is open only closes the menu and
			// returns.
			if (getSlidingMenu().isMenuShowing()) {
				toggle();
				return;
			}
			// Reselecting the shelf only applies a book position left by onNewIntent; resetting it
			// to -1 makes it run once. Reselecting the exam tab calls showTab again so that it can
			// switch to another exam sub-page.
			if (tabId == 1) {
				if (bookShelfFragment != null && pendingTarget != -1) {
					// 刷新书架，然后定位到相应的书
					bookShelfFragment.refreshShelf();
					bookShelfFragment.locateBook(pendingTarget);
					pendingTarget = -1;
				}
			} else if (tabId % 10 == 2) {
				// 1.考试-返回到全部考试
				// 2.考试详情-返回到考试详情
				// 3.考试全部科目-返回到考试科目
				showTab(tabId);
			}
		} else {
			// Switching to another tab: 1, 3, 4 and 5 must match exactly, any id ending in 2 opens
			// the exam tab, and other ids change nothing.
			if (tabId == 1) {
				showTab(1);
			} else if (tabId % 10 == 2) {
				showTab(tabId);
			} else if (tabId == 3) {
				showTab(3);
			} else if (tabId == 4) {
				showTab(4);
			} else if (tabId == 5) {
				showTab(5);
			}
		}
		// The menu is closed after any navigation, so picking an item from it also dismisses it.
		if (getSlidingMenu().isMenuShowing()) {
			toggle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A result for request 101 broadcasts the exam refresh action, whatever the result code
		// is; all other requests go to the superclass.
		case 101:
			sendBroadcast(new Intent("com.obdera.chinaacc.exam.ACTION_REFRESH"));
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	// 需要在书架中定位的书
	int pendingTarget = -1;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogHelper.debug("MainActivity", "onNewIntent");
		// Extra "1" carries the book to locate on the shelf; -1 means none. The tab extra defaults
		// to 1, the shelf.
		pendingTarget = intent.getIntExtra("1", -1);
		int tabId = intent.getIntExtra("target_name", 1);
		onNavigate(tabId);
		// 继续购书：显示书城
		if (intent.getBooleanExtra("shop", false) && bookShelfFragment != null) {
			bookShelfFragment.showShopPage();
		}
	}

	private void initViews() {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 切换显示界面
	 * 
	 * @param tabId
	 *            要显示的界面
	 */
	private void showTab(int tabId) {
		// Ids below 6 get a right-to-left slide here; exam ids such as 102 skip it, and case 2
		// picks their direction itself.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 刚启动
		if (tabId == -1) {
			tabId = 1;
		} else if (tabId < 6) {
			// 设置动画
			transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
		}
		// 切换的不是考试
		if (tabId % 10 != 2) {
			// The exam case hides the old fragments only after setting its own animation, because
			// custom animations apply only to operations added after the call.
			hideFragments(transaction);
		}

		switch (tabId % 10) {
		// 书架
		case 1:
			// 清除当前的在看
			AppPreferences.getInstance().setExamEbookId("");
			// The first visit adds the shelf; later visits show it and, 500 ms later, refresh it
			// and locate any pending book.
			if (bookShelfFragment == null) {
				bookShelfFragment = new BookShelfShopFragment();
				transaction.add(R.id.content, bookShelfFragment);
			} else {
				transaction.show(bookShelfFragment);//showFragments
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 刷新书架，然后定位到相应的书
						bookShelfFragment.refreshShelf();
						if (bookShelfFragment != null && pendingTarget != -1) {
							bookShelfFragment.locateBook(pendingTarget);
							pendingTarget = -1;
						}
					}
				}, 500);
			}
			setCurrentTab(1);
			// 回到显示书城的书架页：书城分页左右滑动，不滑出菜单
			bookShelfFragment.onBookListStart();
			break;
		// 考试
		case 2:
			getSlidingMenu().setSlidingEnabled(true);
			// The exam page comes from state, not from the requested id: 1 is the all-exams list
			// (no ebook id), 2 is book detail, 3 is question mode. For example, 2 becomes 2*100+2
			// = 202, and lastTab stores 202/10 = 20.
			int finalTabId = !examQuesMode ? (StringUtil.isEmpty(AppPreferences
					.getInstance().getExamEbookId()) ? 1 : 2) : 3;
			finalTabId = finalTabId * 100 + 2;
			// A smaller page value means moving back, so it slides the other way: going from
			// question mode (lastTab 30) to detail (20) slides left-to-right.
			if (lastTab > finalTabId / 10) {
				transaction.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
			} else {
				transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
			}
			hideFragments(transaction);
			lastTab = finalTabId / 10;
			// A stored ebook id shows the question page in question mode and the detail page
			// otherwise; without an id, the all-exams list is shown. Fragments that already exist
			// are refreshed when shown again.
			if (!StringUtil
					.isEmpty(AppPreferences.getInstance().getExamEbookId())) {
				// 刷题状态
				if (examQuesMode) {
					if (quesDetailFragment == null) {
						quesDetailFragment = new ExamQuesDetailFrag();
						transaction.add(R.id.content, quesDetailFragment);
					} else {
						transaction.show(quesDetailFragment);
						quesDetailFragment.refresh();
					}
				} else {
					if (bookDetailFragment == null) {
						bookDetailFragment = new ExamBookDetailFrag();
						transaction.add(R.id.content, bookDetailFragment);
					} else {
						transaction.show(bookDetailFragment);
						bookDetailFragment.refresh();
					}
				}
			} else {
				if (allBookFragment == null) {
					allBookFragment = new ExamAllBookFrag();
					transaction.add(R.id.content, allBookFragment);
				} else {
					transaction.show(allBookFragment);
					allBookFragment.refresh();
				}
			}

			setCurrentTab(2);
			break;
		// 问答交流
		case 3:
			getSlidingMenu().setSlidingEnabled(true);
			if (faqsActivity == null) {
				faqsActivity = new MyAllFaqsAct();
				transaction.add(R.id.content, faqsActivity);
			} else {
				transaction.show(faqsActivity);
			}
			setCurrentTab(3);
			break;
		// 已购书籍
		case 4:
			// Tabs 1, 4 and 5 clear the stored exam ebook id (tab 3 does not), so the next exam
			// visit starts at the all-exams list.
			AppPreferences.getInstance().setExamEbookId("");
			getSlidingMenu().setSlidingEnabled(true);
			if (alreadyBuyBooks == null) {
				alreadyBuyBooks = new AlreadyBuyBooksActivity();
				transaction.add(R.id.content, alreadyBuyBooks);
			} else {
				transaction.show(alreadyBuyBooks);
				// The refresh runs 500 ms later on the activity handler; onDestroy drops any
				// refresh still pending.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						alreadyBuyBooks.refresh();
					}
				}, 500);
			}
			setCurrentTab(4);
			break;
		// 更多应用
		case 5:
			AppPreferences.getInstance().setExamEbookId("");
			getSlidingMenu().setSlidingEnabled(true);
			if (settingMoreApp == null) {
				settingMoreApp = new SettingMoreAppActivity();
				transaction.add(R.id.content, settingMoreApp);
			} else {
				transaction.show(settingMoreApp);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						settingMoreApp.refresh();
					}
				}, 500);
			}
			setCurrentTab(5);
			break;
		default:
			break;
		}
		// Commits the single transaction, so the hide, the add or show, and the animations take
		// effect together.
		transaction.commit();
	}

	/**
	 * 隐藏所有界面
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Only the fragments of currentTab are hidden, since the others are already hidden. For
		// tab 2 all three exam fragments are hidden, because any of them may be the visible one.
		if (bookShelfFragment != null && currentTab == 1) {
			transaction.hide(bookShelfFragment);
		}
		if (faqsActivity != null && currentTab == 3) {
			transaction.hide(faqsActivity);
		}
		if (alreadyBuyBooks != null && currentTab == 4) {
			transaction.hide(alreadyBuyBooks);
		}
		if (allBookFragment != null && currentTab == 2) {
			transaction.hide(allBookFragment);
		}
		if (bookDetailFragment != null && currentTab == 2) {
			transaction.hide(bookDetailFragment);
		}
		if (quesDetailFragment != null && currentTab == 2) {
			transaction.hide(quesDetailFragment);
		}
		if (settingMoreApp != null && currentTab == 5) {
			transaction.hide(settingMoreApp);
		}
	}

	@Override
	protected void onExit() {
		if (bookShelfFragment != null) {
			// Lets the shelf fragment run its exit handling before the base class exits.
			bookShelfFragment.onAppExit();
		}
		super.onExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only on the exam tab with the menu closed and not on the all-exams
		// list (lastTab 10). Question mode steps back to detail (202); detail clears the ebook id
		// and steps back to the list (102). Anything else goes to handleKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getSlidingMenu().isMenuShowing()
				&& currentTab == 2 && lastTab != 10) {

			// 刷题状态
			if (examQuesMode) {
				examQuesMode = false;
				onNavigate(202);
				return true;
			}
			if (!StringUtil.isEmpty(AppPreferences
					.getInstance().getExamEbookId())) {
				// 考试详情返回全部考试
				AppPreferences.getInstance().setExamEbookId("");
				onNavigate(102);
				return true;
			}
		}
		return handleKeyDown(keyCode, event);
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Enabling sliding always applies. Disabling applies only on the shelf tab, so
	 * setSlidingAllowed(false) while on tab 3 leaves sliding enabled.
	 */
	public void setSlidingAllowed(boolean allow) {
		// MainActivity只允许设置主界面的SlidingMenu
		if (allow || currentTab == 1) {
			getSlidingMenu().setSlidingEnabled(allow);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending delayed refreshes so that they do not run against fragments after
		// the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
}
