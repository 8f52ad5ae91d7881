/*
 * Runs a practice session over a list of MemberQuestion. getData loads the list on a worker
 * thread, choosing the query by the source_type extra. It then posts 403 to handler, which builds
 * a PaperAdapter for the ViewFlow. From then on, onSwitched keeps currentPosition, the title, the
 * question type and the favourite icon in step with the page shown. The static
 * ChoiceAdapter.isCommit flag marks that the paper was handed in; it changes how back, commit and
 * the answer card behave. The answer card replies through onActivityResult to end, jump or show
 * every analysis. When auto-collect is on, every question left behind is gathered into
 * mistakeQuestions along with its chapter details.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.frame.log.LogHelper;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.exam.adapter.ChoiceAdapter;
import com.obdera.chinaacc.ebook.exam.adapter.PaperAdapter;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.sync.FavSyncTask;
import com.obdera.chinaacc.ebook.exam.util.QuestionCommiter;
import com.obdera.chinaacc.ebook.exam.util.QuestionFetcher;
import com.obdera.chinaacc.ebook.exam.util.TimeReceiver;
import com.obdera.chinaacc.ebook.exam.view.CommitDialog;
import com.obdera.chinaacc.ebook.exam.view.ExamListView;
import com.obdera.chinaacc.ebook.exam.view.ViewFlow;

import java.util.ArrayList;
import java.util.List;

/**
 * 做题主页面
 */
@SuppressLint("NewApi")
public class ExamExerciseAct extends ExamFaqActivity implements View.OnTouchListener {
	/**
	 * Sent as fromType to AnswerCardActivity while the paper is not yet handed in.
	 */
	public static final int FROM_CHECK = 1;
	/** 交卷状态 */
	public static final int FROM_COMMIT = 2;
	/**
	 * This and NO_QUESTION_IDS are message codes that handler turns into tips.
	 */
	public static final int NO_INTERNET = 233;
	public static final int NO_QUESTION_IDS = 404;

	public static final int SOURCE_TYPE_CATALOG = 10;// 章节练习
	public static final int SOURCE_TYPE_READ = 11;// 读题模式
	public static final int SOURCE_TYPE_COLLECT = 12;// 收藏
	public static final int SOURCE_TYPE_FAQ = 13;

	private static final String TAG = "ExamExerciseAct";

	/**
	 * Key of the int extra that picks how getData loads questions. ExamBookDetailFrag sends
	 * SOURCE_TYPE_CATALOG under it.
	 */
	public static final String SOURCE_TYPE = "source_type";
	/** 结束 */
	public static final int RESULT_CODE_END = 11;
	/** 跳转 */
	public static final int RESULT_CODE_JUMP = 12;
	/** 解析 */
	public static final int RESULT_CODE_ANALYSIS = 13;

	/**
	 * Index into questions of the page shown. It is changed by onSwitched, by a jump to a target
	 * page and by the answer card's results, and it must stay below questions.size().
	 */
	private int currentPosition = 0;
	public ViewFlow viewflow;
	private PaperAdapter adapter;

	private LinearLayout collect;
	private LinearLayout ll_progress;
	private ImageView iv_loading;
	private TextView tv_loading_text;
	private ImageView collect_img;
	private TextView collect_tv;

	private LinearLayout analysis;
	private LinearLayout ask;
	private LinearLayout answer_card;
	private LinearLayout commit_paper;
	private LinearLayout ll_menu_content;
	private ProgressDialog pd;
	/** 拖动到最后一题时的交卷dialog */
	private Dialog commitDialog;

	/** 考题源的UID */
	private String uid = null;
	/** 考题源的paperId */
	private String paperId = null;
	/** 考题源的questionID */
	private String questionID = null;
	/*** 当前题目的集合 ***/
	private List<MemberQuestion> questions;


	private List<String> questionIds = null;

	@SuppressWarnings("unused")
	private ModelApplication app;
	private ImageButton exam_title_button;
	private TextView exam_title_pagesum;
	private TextView exam_title_index;
	private TextView exam_title_questype;
	private TextView titleName;
	/**
	 * Set to this activity in initData and used as the context for tips and dialogs.
	 */
	private ExamExerciseAct context;

	/**
	 * Display width in pixels, read once in initData. isSwitchOver tests the pager's scroll offset
	 * against it.
	 */
	private int screenWidth;
	/**
	 * Created on the loader thread and given its record type and IDs there. The hand-in dialog
	 * uses it to record the done questions.
	 */
	private QuestionCommiter commiter;

	private TimeReceiver receiver;

	private TimeReceiver.DateChangeListener dateChangeListener;
	private boolean isOpenMenu;
	/**
	 * Re-read in onResume. When true, onSwitched copies every question that is left into
	 * mistakeQuestions.
	 */
	private boolean isAutoCollectMistake;
	/**
	 * Created on the loader thread and filled only by onSwitched, where each questionId appears at
	 * most once.
	 */
	private List<MemberQuestion>mistakeQuestions;

	@SuppressLint("NewApi")
	@Override
	protected void initData() {
		context = this;

		// isCommit is static and shared with the adapter and the dialogs. It is reset on every new
		// exam screen, so a paper handed in earlier does not carry over.
		ChoiceAdapter.isCommit = false;
		WindowManager windowManager = this.getWindowManager();
		// The width is taken before any layout happens, so isSwitchOver has a value by the time
		// the pager can scroll.
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		app = ((ModelApplication) getApplication());
		// 获取引擎传过来的用户信息
		Intent intent = super.getIntent();
		// The user ID comes from PageExtra. The book, paper, question, chapter and section values
		// come from the intent extras below.
		uid = PageExtra.getAccountId();
		// 没有uid时默认为"0"
		if (TextUtils.isEmpty(uid)) {
			// A missing uid becomes "0", so the database services and the favorite records always
			// receive a non-empty user id.
			uid = "0";
		}
		// These fields are inherited from ExamFaqActivity. Any of them is null when the launching
		// intent lacks that extra. For example, a catalog launch carries no paperID.
		ebookID = intent.getStringExtra("ebookID");// 电子书ID
		paperId = intent.getStringExtra("paperID");// 问题包ID
		questionID = intent.getStringExtra("questionID");// 题目ID
		chapterID = intent.getStringExtra("chapterID");// 章ID
		sectionID = intent.getStringExtra("sectionID");// 节ID
		subjectName = intent.getStringExtra("subjectName");// 章Name
		sectionName = intent.getStringExtra("sectionName");// 节Name
	}

	@Override
	protected void onDestroy() {
		// The receiver is created in initData. It is removed and unregistered here so the system
		// no longer delivers time broadcasts to a destroyed activity.
		receiver.removeDateChangeListener(dateChangeListener);
		unregisterReceiver(receiver);
		if (pd != null) {
			pd.cancel();
			pd = null;
		}
		super.onDestroy();
	}

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, compared with the ACTION_UP position to
	 * detect a swipe.
	 */
	float x;
	float y;

	/*拦截事件*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only down and up are examined. Moves and other actions go straight to super.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = ev.getRawX();
			y = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			int xStandard = 0;
			// On newer systems, half of the real display width is used. If getRealSize is missing,
			// xStandard stays 0, and then any horizontal move in the right direction passes the
			// distance test.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Point point = new Point();
				try {
					this.getWindowManager().getDefaultDisplay().getRealSize(point);
					xStandard = point.x / 2;
				} catch (NoSuchMethodError ignore) {
					ignore.printStackTrace();
					LogHelper.info("error", "it can't work");
				}
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				xStandard = dm.widthPixels / 2;
			}
			// A swipe counts when the horizontal travel is more than half the screen width and the
			// vertical drift is under 30 px. On the first question, a rightward swipe only shows a
			// hint. The event is always passed on to super, so the pager still gets it.
			if (questions != null && !questions.isEmpty() && (currentPosition == 0) && (ev.getRawX() - x > xStandard) && Math.abs(ev.getRawY() - y) < 30) {
				DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.exam_now_first);
			}
			// On the last question, a leftward swipe of the same size offers to hand in the paper,
			// because there is no next page.
			if (questions != null && !questions.isEmpty() && (currentPosition == questions.size() - 1) && (x - ev.getRawX() > xStandard) && Math.abs(ev.getRawY() - y) < 30) {
				DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.exam_now_end);
				showCommitDialog();//显示拖拽框
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	
	/**
	 * 获取题目数据并注册时间接收器
	 */
	@Override
	protected void loadData() {
		// 获取数据
		getData();
		// onDestroy relies on receiver and dateChangeListener being set here, because it removes
		// and unregisters them.
		receiver = new TimeReceiver();
		dateChangeListener = new TimeReceiver.DateChangeListener() {
			@Override
			public void onDateChange(String date) {

			}
		};
		receiver.setDateChangeListener(dateChangeListener);
		// It listens for clock changes and the per-minute tick while the screen is alive.
		IntentFilter filter = new IntentFilter("android.intent.action.TIME_SET");
		filter.addAction("android.intent.action.TIME_TICK");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		// Cases that return early skip super.onClick. These are: collect or ask while the pager is
		// still moving, the answer card or ask with no questions, and back after hand-in.
		switch (v.getId()) {
		case R.id.collect:// 收藏
			// collectQuestion repeats this check. The tip here covers a tap during a swipe.
			if (isSwitchOver()) {
				collectQuestion();
			} else {
				DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.exampager_exam1);
				return;
			}
			break;
		case R.id.analysis:// 解析
			showExamAnalysis();
			break;
		case R.id.answer_card:// 答题卡
			if (questions != null && !questions.isEmpty()) {
				// The launching intent is reused, so its extras such as source_type and the IDs
				// travel along to the answer card. Request code 1 routes the reply to
				// onActivityResult.
				Intent intent = getIntent();
				intent.setClass(this, AnswerCardActivity.class);
				intent.putExtra("questions", (ArrayList<MemberQuestion>) questions);
				// Once the paper is handed in, the card opens in commit mode. Otherwise it opens
				// in check mode.
				intent.putExtra("fromType", (ChoiceAdapter.isCommit ? FROM_COMMIT : FROM_CHECK));
				startActivityForResult(intent, 1);
			} else {
				return;
			}
			break;
		case R.id.commit_paper:// 交卷
			commitQuestion();
			break;
		case R.id.exam_title_button:// 返回
			if (ChoiceAdapter.isCommit) {
				finish();
				return;
			} else {
				// Before hand-in, back asks first. "不做了" finishes the activity, and "继续做题" only
				// closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ExamExerciseAct.this, android.R.style.Theme_Holo_Light_Dialog));
				builder.setTitle("温馨提示").setMessage("你还没有交卷，不继续做了？").setPositiveButton("不做了", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("继续做题", null).show();
			}
			break;
		case R.id.ask:// 问
			if (questions == null || questions.isEmpty()) {// 题目还没有
				return;
			} else if (isSwitchOver()) {
				// The inherited bean must point at the current question before the ask dialog
				// opens.
				bean = questions.get(currentPosition);
				showAskView();
			} else {
				DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.exampager_exam1);
				return;
			}
			break;
		}
		super.onClick(v);
	}

	/**
	 * 交卷
	 */
	private void commitQuestion() {
		// With no questions loaded, a tap on commit does nothing and shows no tip.
		if (questions != null && questions.size() != 0) {
			if (ChoiceAdapter.isCommit) {
				Toast.makeText(this, "您已经交过卷了!", Toast.LENGTH_SHORT).show();
			} else {

				showCommitPaperDialog();
			}
		}
	}

	/**
	 * 显示交卷dialog
	 */
	private void showCommitPaperDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle("温馨提示");
		builder.setMessage("是否交卷?");
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isCommit is set only after the answer card has been started, and before
				// recordDoQuestion. A second tap on commit then reports that the paper was already
				// handed in.
				dialog.dismiss();
				Intent commitIntent = getIntent();
				commitIntent.setClass(mContext, AnswerCardActivity.class);
				commitIntent.putExtra("questions", (ArrayList<MemberQuestion>) questions);
				commitIntent.putExtra("fromType", FROM_COMMIT);
				startActivityForResult(commitIntent, 1);
				ChoiceAdapter.isCommit = true;
				commiter.recordDoQuestion(mContext, questions);
				// The whole list goes to FavSyncTask with position -1. collectQuestion passes
				// false and the current position instead.
				new FavSyncTask(true, getIntent().getExtras(), -1).execute(questions);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 显示解析
	 */
	private void showExamAnalysis() {

		if (questions != null && questions.size() != 0) {
			if (isSwitchOver()) {
				MemberQuestion questionBean = questions.get(currentPosition);
				// Only the current question is flipped. The adapter refresh redraws the page that
				// is showing.
				questionBean.setShowAnalysis(!questionBean.isShowAnalysis());
				adapter.notifyDataSetChanged();
			} else {
				DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.exampager_exam1);
			}
		} else {
			DeviceUtils.showTip(context, R.drawable.tips_error, R.string.exam_no_item);
		}

	}

	private void getData() {
		// The overlay shown here is hidden by handler on 403 and on the error codes.
		showZBDialog();
		// Loading runs off the main thread. questions is assigned here and only read by the UI
		// after message 403 arrives through handler.
		new Thread() {
			@Override
			public void run() {
				// The thread reads the intent and the ID fields that initData set before loadData
				// runs.
				app = (ModelApplication) getApplication();
				questionIds = new ArrayList<String>();
				mistakeQuestions=new ArrayList<>();
				Intent intent = getIntent();
				int sourceType = intent.getIntExtra(SOURCE_TYPE, 0);
				// handler is given to the fetcher, so any message it sends is handled on the main
				// thread by the same handleMessage as 403.
				QuestionFetcher fetcher = new QuestionFetcher(mContext, uid, ebookID, chapterID, handler);
				commiter = new QuestionCommiter(uid, ebookID);
				// Record types: 1 is chapter, 2 is section, 3 is paper, 4 is question IDs. A
				// section ID wins over a chapter ID, and a paper ID wins over a question ID. An
				// unknown source type leaves questions null, and the 403 handler then shows "no
				// item" and finishes.
				switch (sourceType) {
				case SOURCE_TYPE_CATALOG:
					if (!TextUtils.isEmpty(sectionID)) {// 通过节id试题
						questions = fetcher.fetchQuestionsBySectionId(sectionID);
						commiter.setRecordType(2);
						commiter.setSectionID(sectionID);

					} else if (!TextUtils.isEmpty(chapterID)) {// 通过章id试题
						questions = fetcher.fetchQuestionsByChapterId();
						commiter.setRecordType(1);
						commiter.setChapterID(chapterID);
					}
					// 每道题记下所在章节的名称, 收藏和错题按此列出
					if (questions != null) {
						for (MemberQuestion question : questions) {
							question.setChapterName(subjectName);
							question.setSectionName(sectionName);
						}
					}
					break;

				case SOURCE_TYPE_COLLECT:
					// Collect mode shows the list passed in the intent as it is, and sets no
					// record type or IDs on commiter.
					questions = (List<MemberQuestion>) intent.getSerializableExtra("questions");
					break;

				case SOURCE_TYPE_READ:
					if (!TextUtils.isEmpty(paperId)) {// 通过问题包Id试题
						questions = fetcher.fetchQuestionsByPaperId(paperId);
						commiter.setRecordType(3);
						commiter.setPaperID(paperId);

					} else if (!TextUtils.isEmpty(questionID)) {// 通过题目ID试题
						questions = fetcher.fetchQuestionsByQuestionId(questionID);
						commiter.setRecordType(4);
						// questionID may hold several IDs separated by commas, e.g. "a,b" gives
						// two entries.
						commiter.setQuestionIDs(questionID.split(","));
					}

					break;
				// Works like the question-ID branch of SOURCE_TYPE_READ, but never looks at
				// paperId.
				case SOURCE_TYPE_FAQ:
					if (!TextUtils.isEmpty(questionID)) {// 通过题目ID试题
						questions = fetcher.fetchQuestionsByQuestionId(questionID);
						commiter.setRecordType(4);
						commiter.setQuestionIDs(questionID.split(","));
					}
					break;
				}
				// The wait happens after fetching and before 403 is sent, so the loading spinner
				// stays up for at least one second of extra time.
				SystemClock.sleep(1000);
				handler.sendEmptyMessage(403);

			}
		}.start();
	}

	public void move2NextExamPage() {
		// On the last question, this offers to hand in the paper instead of moving, so
		// currentPosition never passes questions.size() - 1. onSwitched moves currentPosition on.
		if (currentPosition != questions.size() - 1) {
			// onSwitched runs when the snap lands and moves currentPosition forward by one.
			viewflow.autoSnapToNextScreen();
		} else {
			showCommitDialog(); 
		}
	}

	public void moveTargetExamPage(int target) {
		if (questions != null && questions.size() != 0) {
			// A fresh adapter is built, rather than only calling setSelection, so pages are
			// recreated before jumping to target.
			adapter = new PaperAdapter(this, questions, FROM_COMMIT);
			// currentPosition is set by hand, since replacing the adapter does not call onSwitched
			// with the target.
			currentPosition = target;
			viewflow.setAdapter(adapter);
			viewflow.setSelection(target);
		} else {
			DeviceUtils.showTip(context, R.drawable.tips_error, R.string.exam_no_item);
		}
	}



	/** 显示所有题目解析 */
	public void showAllAnalysis() {
		// Each question is flipped on its own. Mixed states stay mixed but inverted, rather than
		// all becoming shown.
		for (MemberQuestion questionBean : questions) {
			questionBean.setShowAnalysis(!questionBean.isShowAnalysis());
		}
		// One refresh redraws every page after all the flags have flipped.
		adapter.notifyDataSetChanged();

	}


	private void showDialog() {
		// The progress dialog is built only once. onDestroy cancels it and clears the field.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("正在加载题目信息...");
			pd.show();
		}
	}

	/** 
	 * 判断滑动是否在当前 view 中停止 
	 * @return true 为在当前终止 false为正在滑动
	 */
	private boolean isSwitchOver() {
		int scrollx = viewflow.getScrollX();
		// A page has settled only when scrollX is an exact multiple of the screen width. With a
		// width of 1080, scrollX 2160 is the third page at rest, while 2000 means a swipe is still
		// moving. Collect, ask and analysis refuse to act until this is true, so they never touch
		// the wrong question.
		return scrollx % screenWidth == 0;
	}

	/**
	 * 收藏问题
	 */
	private void collectQuestion() {
		if (questions != null && questions.size() != 0) {
			if (isSwitchOver()) {
				// The flag flips first; FavSyncTask then writes the favourite (or marks it
				// deleted) in the database, and the icon follows the flag.
				MemberQuestion bean = questions.get(currentPosition);
				bean.setFav(!bean.isFav());
				new FavSyncTask(false, getIntent().getExtras(), currentPosition).execute(questions);
				// delete is always the opposite of fav, so a question that is unfavourited is
				// marked deleted.
				bean.setDelete(!bean.isFav());
				if (!bean.isFav()) {// 取消收藏
					DeviceUtils.showTip(context, R.drawable.icon_cancel_collect, R.string.exampager_exam2);
					collect_tv.setText(R.string.exam_collection);
					collect_img.setImageResource(R.drawable.icon_collection_normal);
				} else {
					DeviceUtils.showTip(context, R.drawable.icon_send_success, R.string.exampager_exam6);
					collect_tv.setText(R.string.exam_has_collected);
					collect_img.setImageResource(R.drawable.icon_collection);
				}
			} else {
				DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.exampager_exam1);
			}
		} else {
			DeviceUtils.showTip(context, R.drawable.tips_error, R.string.exam_no_item);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data is ignored, even when a result code was set.
		if (data != null) {
			// Only resultCode is checked, not requestCode. Any child that returns one of these
			// codes with data triggers the action.
			switch (resultCode) {
			case RESULT_CODE_END:
				finish();
				break;
			case RESULT_CODE_JUMP:
				// A missing position extra jumps to the first question.
				int position = data.getIntExtra("position", 0);
				currentPosition = position;
				// Jumping rebuilds the adapter and opens it at the chosen position.
				// currentPosition is kept in step by hand, because setting the adapter alone does
				// not update it.
				adapter = new PaperAdapter(ExamExerciseAct.this, questions, FROM_COMMIT);
				viewflow.setAdapter(adapter, position);
				break;
			case RESULT_CODE_ANALYSIS:
				// Analysis mode forces every question to show its analysis, not toggle it, and
				// restarts at the first question.
				for (MemberQuestion questionBean : questions) {
					questionBean.setShowAnalysis(true);
				}
				adapter = new PaperAdapter(ExamExerciseAct.this, questions, FROM_COMMIT);
				viewflow.setAdapter(adapter);
				// currentPosition is reset by hand to match the adapter, which opens at its first
				// page.
				currentPosition = 0;
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open ask view. Only when none is attached does it act like the
		// title back button, which asks for confirmation before an unsubmitted paper is abandoned.
		if (askView != null && askView.getParent() != null) {
			// askView and rootView are inherited. Removing the ask view is the whole effect of
			// this back press.
			rootView.removeView(askView);
		} else {
			exam_title_button.performClick();
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.acttivity_exampager);

	}

	@Override
	protected void initViews() {
		rootView = (FrameLayout) findViewById(R.id.rootview);
		viewflow = (ViewFlow) findViewById(R.id.viewFlipper);
		ll_menu_content = (LinearLayout) findViewById(R.id.ll_menu_content);
		ll_menu_content.setTag(true);
		collect = (LinearLayout) findViewById(R.id.collect);
		ll_progress = (LinearLayout) findViewById(R.id.exam_read_progress);
		tv_loading_text = (TextView) findViewById(R.id.tv_loading_text);
		collect_img = (ImageView) collect.findViewById(R.id.collect_img);
		collect_tv = (TextView) collect.findViewById(R.id.collect_tv);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		analysis = (LinearLayout) findViewById(R.id.analysis);
		ask = (LinearLayout) findViewById(R.id.ask);
		answer_card = (LinearLayout) findViewById(R.id.answer_card);
		commit_paper = (LinearLayout) findViewById(R.id.commit_paper);
		exam_title_button = (ImageButton) findViewById(R.id.exam_title_button);
		titleName = (TextView) findViewById(R.id.exam_title_name);
		exam_title_pagesum = (TextView) findViewById(R.id.exam_title_pagesum);
		exam_title_index = (TextView) findViewById(R.id.exam_title_index);
		exam_title_questype = (TextView) findViewById(R.id.exam_title_questype);
		isOpenMenu = true;
		layoutBackGround();
	}

	/**
	 * 背景设置，目前为空实现
	 */
	private void layoutBackGround() {
	}

	@Override
	protected void initListeners() {
		// The touch listeners only recolor the four menu buttons. onTouch returns false, so the
		// click listeners below still fire.
		analysis.setOnTouchListener(this);
		ask.setOnTouchListener(this);
		answer_card.setOnTouchListener(this);
		commit_paper.setOnTouchListener(this);

		collect.setOnClickListener(this);
		analysis.setOnClickListener(this);
		ask.setOnClickListener(this);
		answer_card.setOnClickListener(this);
		commit_paper.setOnClickListener(this);
		exam_title_button.setOnClickListener(this);

		// Fires for each page the pager settles on, including the first page after an adapter is
		// set.
		viewflow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				
				// Records the question at currentPosition before it is updated below: on a swipe and
				// after move2NextExamPage the question being left; for the page shown first (on
				// opening, after the answer card) currentPosition already points at the page shown.
				if (isAutoCollectMistake) {
					bean = questions.get(currentPosition);
					int pos = indexOfMistake(bean);
					bean.setEbookid(ebookID);
					// 练习收藏或错题时页面没有章节(标题不是章名), 题目保留自己的章节
					if (!TextUtils.isEmpty(chapterID)) {
						// The inherited bean field is written here. The local bean declared below
						// shadows it for the rest of the method.
						bean.setChapterid(chapterID);
						bean.setChapterName(subjectName);
						bean.setSectionID(sectionID);
						bean.setSectionName(sectionName);
					}
					// An earlier entry with the same questionId is removed before adding, so each
					// id appears at most once and the most recent visit is last.
					if (pos != -1) {
						mistakeQuestions.remove(pos);
					}
					mistakeQuestions.add(bean);
				}
				
				// Everything below reads the new page, so it must come after the mistake
				// bookkeeping that used the old position.
				currentPosition = position;
				exam_title_index.setText((position + 1) + "");
				MemberQuestion bean = questions.get(currentPosition);
				// The type label joins numToUpper of the type index, "、" and questionType.
				String questype = ExamListView.numToUpper(bean.getQuesTypeIndex()) + "、" + bean.questionType;
				exam_title_questype.setText(questype);
				// The favourite icon and text are rebuilt from the bean on every switch, so they
				// always match the question shown.
				if (bean.isFav()) {
					collect_tv.setText(R.string.exam_has_collected);
					collect_img.setImageResource(R.drawable.icon_collection);
				} else {
					collect_tv.setText(R.string.exam_collection);
					collect_img.setImageResource(R.drawable.icon_collection_normal);
				}
			}
		});
	}


	/**
	 * Returns the index of the entry with the same questionId, or -1. A bean with an empty
	 * questionId always gets -1, so such beans are appended each time they are left.
	 */
	private int indexOfMistake(MemberQuestion bean){
		for (int i = 0; i < mistakeQuestions.size(); i++) {
			if(!TextUtils.isEmpty(bean.getQuestionID())){
				if(bean.getQuestionID().equals(mistakeQuestions.get(i).getQuestionID())){
					return i;
				}
			}			
		}
		
		return -1;
		
		
	}


	/**
	 * Created with the activity on the main thread, so every message, including those posted from
	 * the loader thread, is handled on the UI thread.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_INTERNET:// 断网
				DeviceUtils.showTip(context, R.drawable.tips_error, R.string.please_online_fault);
				break;
			case 400:
				hideZBDialog();
				DeviceUtils.showTip(context, R.drawable.tips_error, R.string.exampager_exam4);
				break;
			case 402:
				// Code 402 uses the application context for its tip, while the other codes use the
				// activity.
				hideZBDialog();
				DeviceUtils.showTip(getApplicationContext(), R.drawable.tips_warning, R.string.please_online_fault);
				break;
			case NO_QUESTION_IDS:
				hideZBDialog();
				DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.exampager_exam5);
				break;
			// 403 marks the end of loading. An empty or null question list closes the screen, so
			// the code after it can rely on at least one question.
			case 403:
				hideZBDialog();

				if (questions == null || questions.size() == 0) {
					DeviceUtils.showTip(context, R.drawable.tips_error, R.string.exam_no_item);
					finish();
					return;
				}
				// The title shows the chapter name from the intent, which stays null for launches
				// that carry no subjectName.
				titleName.setText(subjectName);
				exam_title_pagesum.setText(questions.size() + "");
				// The adapter is built with FROM_COMMIT here and on every rebuild in this class.
				adapter = new PaperAdapter(ExamExerciseAct.this, questions, FROM_COMMIT);
				viewflow.setAdapter(adapter);
				break;

			default:
				break;
			}
			// Runs after every message, including the ones that only show a toast.
			hideUploadingPd();
		}

	};

	private void showCommitDialog() {
		// Nothing is shown after hand-in. The dialog is built once and reused, and its left button
		// goes through commitQuestion, so the already-handed-in check still applies.
		if (!ChoiceAdapter.isCommit) {
			if (commitDialog == null) {
				// Built once because commitDialog is kept. The listener dismisses the dialog
				// through the field.
				CommitDialog.Builder builder = new CommitDialog.Builder().leftBtnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						commitQuestion();
						commitDialog.dismiss();
					}
				});
				commitDialog = CommitDialog.makeDialog(context, builder);
				commitDialog.setCanceledOnTouchOutside(true);
			}
			commitDialog.show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN switches a button to its highlight image and color, and ACTION_UP restores
		// the normal ones. Other actions leave the colors as they are.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:// 1
			switch (v.getId()) {
			case R.id.analysis:// 解析
				ImageView analysis_img = (ImageView) v.findViewById(R.id.analysis_img);
				analysis_img.setImageResource(R.drawable.btn_test_answers_jx_nomral);
				TextView analysis_tv = (TextView) v.findViewById(R.id.analysis_tv);
				analysis_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_normal)));
				break;

			case R.id.answer_card:// 答题卡
				ImageView answer_card_img = (ImageView) v.findViewById(R.id.answer_card_img);
				answer_card_img.setImageResource(R.drawable.btn_test_answers_card_nomral);
				TextView answer_card_tv = (TextView) v.findViewById(R.id.answer_card_tv);
				answer_card_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_normal)));
				break;

			case R.id.commit_paper:// 交卷
				ImageView commit_paper_img = (ImageView) v.findViewById(R.id.commit_paper_img);
				commit_paper_img.setImageResource(R.drawable.btn_test_hand_in_nomral);
				TextView commit_paper_tv = (TextView) v.findViewById(R.id.commit_paper_tv);
				commit_paper_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_normal)));
				break;

			case R.id.ask:// 问
				ImageView ask_img = (ImageView) v.findViewById(R.id.ask_img);
				ask_img.setImageResource(R.drawable.btn_test_question_tw_nomral);
				TextView ask_tv = (TextView) v.findViewById(R.id.ask_tv);
				ask_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_normal)));
				break;
			}
			break;
		case MotionEvent.ACTION_DOWN:// 0
			switch (v.getId()) {
			case R.id.analysis:// 解析
				ImageView analysis_img = (ImageView) v.findViewById(R.id.analysis_img);
				analysis_img.setImageResource(R.drawable.btn_test_answers_jx_highlight);
				TextView analysis_tv = (TextView) v.findViewById(R.id.analysis_tv);
				analysis_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_highlight)));
				break;

			case R.id.answer_card:// 答题卡
				ImageView answer_card_img = (ImageView) v.findViewById(R.id.answer_card_img);
				answer_card_img.setImageResource(R.drawable.btn_test_answers_card_highlight);
				TextView answer_card_tv = (TextView) v.findViewById(R.id.answer_card_tv);
				answer_card_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_highlight)));
				break;

			case R.id.commit_paper:// 交卷
				ImageView commit_paper_img = (ImageView) v.findViewById(R.id.commit_paper_img);
				commit_paper_img.setImageResource(R.drawable.btn_test_hand_in_highlight);
				TextView commit_paper_tv = (TextView) v.findViewById(R.id.commit_paper_tv);
				commit_paper_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_highlight)));
				break;

			case R.id.ask:// 问
				ImageView ask_img = (ImageView) v.findViewById(R.id.ask_img);
				ask_img.setImageResource(R.drawable.btn_test_question_tw_highlight);
				TextView ask_tv = (TextView) v.findViewById(R.id.ask_tv);
				ask_tv.setTextColor(Color.parseColor(getString(R.color.btn_exam_menu_highlight)));
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the click still reaches onClick.
		return false;
	}

	private void showZBDialog() {
		// The loading overlay with spinning icon stays visible until hideZBDialog runs from
		// handler.
		ll_progress.setVisibility(View.VISIBLE);
		tv_loading_text.setText("正在加载中...");
		// One full turn per second around the icon centre. The repeat count of Integer.MAX_VALUE
		// keeps it spinning until hideZBDialog clears it.
		RotateAnimation ra = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		iv_loading.startAnimation(ra);
	}

	private void hideZBDialog() {
		ll_progress.setVisibility(View.GONE);
		// Clearing the animation stops the endless rotation started in showZBDialog.
		iv_loading.clearAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The auto-collect setting is re-read on every resume, so a change made on another screen
		// applies when the user comes back.
		isAutoCollectMistake = AppPreferences.getInstance().isAutoCollectMistake();
	}
	
}
