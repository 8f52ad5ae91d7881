/*
 * Searches knowledge points by name, pages the results into a list, then turns the same screen
 * into a detail pane for one point. The search button resets points, teachers and rowStart, and
 * searchPoints appends each page and advances rowStart by PAGE_SIZE. openPoint hides the list and
 * sends three independent requests, for the analysis, the recommended books and the courses.
 * Tapping a course fetches its URL in playCourse, and play builds a fresh AvPlayerUi. Back from
 * the detail pane releases the player and shows the list again; the player is also paused in
 * onPause and released in onDestroy.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.baseplayer.BasePlayer;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.scan.bean.ScanChoose;
import com.obdera.chinaacc.ebook.scan.bean.ScanCware;
import com.obdera.chinaacc.ebook.scan.bean.ScanCwareList;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanResult;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.chinaacc.ebook.scan.player.AvPlayerUi;
import com.obdera.chinaacc.ebook.scan.player.model.VideoInfo;
import com.obdera.chinaacc.ebook.scan.request.PointAnalysisRequest;
import com.obdera.chinaacc.ebook.scan.request.PointSearchRequest;
import com.obdera.chinaacc.ebook.scan.request.RecommBooksRequest;
import com.obdera.chinaacc.ebook.scan.request.ScanCourseRequest;
import com.obdera.chinaacc.ebook.scan.request.VideoUrlRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 蜂博士：搜索知识点，查看知识点解析、相关图书和课程视频，播放视频，对知识点提问
 */
public class SearchPointActivity extends AppBaseActivity {

	/** 每次加载的知识点个数（rowNumEnd = rowNumStart + 4） */
	private static final int PAGE_SIZE = 5;

	private EditText pointNameEdit;
	private ListView pointListView;
	/**
	 * Footer row that loads the next page; it is visible only while the last page came back full.
	 */
	private TextView moreText;
	/**
	 * Its visibility serves as the mode flag: VISIBLE means a point is open, and onClick and
	 * onBackPressed both test it.
	 */
	private View detailView;
	private TextView pointNameText;
	private TextView analysisText;
	private TextView freeCountText;
	private TextView videoStateText;
	private LinearLayout booksLayout;
	private LinearLayout coursesLayout;
	/**
	 * Range and progress use the player's own position units, from getDuration and
	 * getCurrentPosition.
	 */
	private SeekBar videoSeekBar;

	/**
	 * Kept between pages, so the more footer repeats the last searched term even if the field was
	 * edited since.
	 */
	private String pointName;
	/**
	 * 1-based start row of the next page: 1, then 6, then 11, and so on.
	 */
	private int rowStart = 1;
	private final ArrayList<ScanPoint> points = new ArrayList<ScanPoint>();
	/** 知识点ID → 讲课老师 */
	private final HashMap<String, String> teachers = new HashMap<String, String>();
	private PointAdapter adapter;
	/** 当前打开的知识点 */
	private ScanPoint point;
	/**
	 * At most one player exists, and null means nothing is loaded.
	 */
	private AvPlayerUi player;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_search_point);
	}

	@Override
	protected void initData() {
		adapter = new PointAdapter();
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.head_title)).setText(R.string.search_point_title);
		pointNameEdit = (EditText) findViewById(R.id.et_point_name);
		pointListView = (ListView) findViewById(R.id.lv_points);
		// Inflated against the list but not attached, then added as footer so it scrolls below the
		// last point; its ID tv_points_more is what onClick matches.
		moreText = (TextView) LayoutInflater.from(this).inflate(R.layout.item_search_point_more, pointListView, false);
		moreText.setVisibility(View.GONE);
		pointListView.addFooterView(moreText);
		pointListView.setAdapter(adapter);
		detailView = findViewById(R.id.sv_point_detail);
		pointNameText = (TextView) findViewById(R.id.tv_point_name);
		analysisText = (TextView) findViewById(R.id.tv_point_analysis);
		freeCountText = (TextView) findViewById(R.id.tv_video_free);
		videoStateText = (TextView) findViewById(R.id.tv_video_state);
		booksLayout = (LinearLayout) findViewById(R.id.ll_point_books);
		coursesLayout = (LinearLayout) findViewById(R.id.ll_point_courses);
		videoSeekBar = (SeekBar) findViewById(R.id.sb_video);
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.head_left).setOnClickListener(this);
		findViewById(R.id.btn_point_search).setOnClickListener(this);
		findViewById(R.id.btn_point_ask).setOnClickListener(this);
		findViewById(R.id.sv_video).setOnClickListener(this);
		moreText.setOnClickListener(this);
		pointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer also counts as a position, one past the last point, so clicks on it
				// are filtered out here.
				if (position < points.size()) {
					openPoint(points.get(position));
				}
			}
		});
		videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeking happens only when the finger is lifted, not while dragging; the bar
				// progress is passed straight to seekTo.
				if (player != null) {
					// 拖动后继续播放
					player.seekTo(seekBar.getProgress());
					if (player.isPlaying()) {
						videoStateText.setText("");
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	/**
	 * Nothing loads at start; the list stays empty until the first search.
	 */
	@Override
	protected void loadData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.btn_point_search:
			// pointName changes only here, on a fresh search.
			pointName = pointNameEdit.getText().toString().trim();
			if (pointName.length() == 0) {
				showToast(getString(R.string.search_point_empty));
				return;
			}
			// 在知识点详情里搜索时回到列表显示结果
			if (detailView.getVisibility() == View.VISIBLE) {
				onBackPressed();
			}
			// A new search drops earlier results and teacher mappings and restarts at row 1; for
			// example, after three pages rowStart goes from 16 back to 1.
			points.clear();
			teachers.clear();
			adapter.notifyDataSetChanged();
			rowStart = 1;
			searchPoints();
			break;
		case R.id.tv_points_more:
			// Paging goes on with the stored pointName and the current rowStart.
			searchPoints();
			break;
		case R.id.btn_point_ask:
			// 5、6是知识点提问，6为蜂博士知识点
			Bundle bundle = new Bundle();
			bundle.putString("askOrAgainAsk", "0");
			bundle.putString("faqType", "6");
			// Passes the currently opened point, which CommonFaqAskActivity reads as its point
			// extra for faqType 6.
			bundle.putSerializable("point", point);
			Intent intent = new Intent(this, CommonFaqAskActivity.class);
			intent.putExtra("value", bundle);
			startActivity(intent);
			break;
		case R.id.sv_video:
			// 点击画面暂停或继续播放
			if (player != null) {
				if (player.isPlaying()) {
					player.pausePlayback();
					videoStateText.setText(R.string.video_paused);
				} else {
					player.startPlayback();
					videoStateText.setText("");
				}
			}
			break;
		default:
			break;
		}
	}

	/** 按名称分页搜索知识点 */
	private void searchPoints() {
		PointSearchRequest request = new PointSearchRequest(new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				// A failure leaves rowStart unchanged, so pressing more again asks for the same
				// page.
				if (msg.what != 0) {
					showToast(getString(msg.what == -2 ? R.string.scan_net_error : R.string.search_point_failed));
					return;
				}
				ScanResult result = (ScanResult) msg.obj;
				points.addAll(result.getPointList());
				for (ScanResult.PointTeachers pointTeachers : result.getTeacherList()) {
					teachers.put(pointTeachers.getPointID(), pointTeachers.getTeachers());
				}
				// Advanced only on success; a start of 1 asks for rows 1 to 5, and the next call
				// uses 6.
				rowStart += PAGE_SIZE;
				// A page shorter than PAGE_SIZE hides the footer, while a full page of exactly 5
				// keeps it even if no rows remain.
				moreText.setVisibility(result.getPointList().size() < PAGE_SIZE ? View.GONE : View.VISIBLE);
				// Checks the whole list, so the toast appears only when the first page of a search
				// found nothing.
				if (points.isEmpty()) {
					showToast(getString(R.string.search_point_none));
				}
				adapter.notifyDataSetChanged();
			}
		});
		request.setQuery(pointName, rowStart);
		request.send();
	}

	/** 打开知识点：解析、相关图书、课程视频 */
	private void openPoint(ScanPoint scanPoint) {
		// The rows are cleared before the requests go out because addRow only appends, and
		// reopening a point would otherwise stack rows.
		point = scanPoint;
		pointListView.setVisibility(View.GONE);
		detailView.setVisibility(View.VISIBLE);
		pointNameText.setText(point.getPointName());
		analysisText.setText(R.string.scan_loading);
		booksLayout.removeAllViews();
		coursesLayout.removeAllViews();
		// Shown right away from preferences, and shown again after the course and video URL
		// responses.
		showFreeCount();

		PointAnalysisRequest analysisRequest = new PointAnalysisRequest(new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					analysisText.setText(((ScanPoint) msg.obj).getAnalysis());
				} else {
					analysisText.setText(msg.what == -2 ? R.string.scan_net_error : R.string.point_analysis_failed);
				}
			}
		});
		analysisRequest.setPoint(point);
		analysisRequest.send();

		// Each returned book becomes a non-clickable name-and-price row; any failure adds a single
		// none row instead.
		new RecommBooksRequest(this, point.getPointID(), "1", "5", new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 0) {
					addRow(booksLayout, getString(R.string.point_books_none), null);
					return;
				}
				for (ScanChoose book : (ArrayList<ScanChoose>) msg.obj) {
					addRow(booksLayout, getString(R.string.point_book_row, book.getBookName(), book.getBookPrice()), null);
				}
			}
		}).request();

		ScanCourseRequest courseRequest = new ScanCourseRequest(new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				showFreeCount();
				// A failure and an empty course list both fall back to one none row; only course
				// rows get a click listener.
				if (msg.what != 0 || ((ScanCwareList) msg.obj).getCwareList().isEmpty()) {
					addRow(coursesLayout, getString(R.string.point_courses_none), null);
					return;
				}
				// cware is final, so each row's listener plays its own course.
				for (final ScanCware cware : ((ScanCwareList) msg.obj).getCwareList()) {
					String row = getString(R.string.point_course_row, cware.getVideoName(), cware.getTeacherList(),
							getString(cware.getIsBuy() ? R.string.course_bought : R.string.course_free));
					addRow(coursesLayout, row, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							playCourse(cware);
						}
					});
				}
			}
		});
		// The numeric course ID is sent as text, and the third parameter is passed empty.
		courseRequest.setParams(point.getPointID(), String.valueOf(point.getCourseId()), "");
		courseRequest.send();
	}

	/** 取视频地址后播放 */
	private void playCourse(ScanCware cware) {
		VideoUrlRequest request = new VideoUrlRequest(new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				showFreeCount();
				// what 0 brings a ScanCware whose URL play uses; -2 is a network failure.
				// Otherwise a non-empty server text wins; failing that, what 100 shows the
				// free-plays-used message and any other code a generic failure.
				if (msg.what == 0) {
					play((ScanCware) msg.obj);
				} else if (msg.what == -2) {
					showToast(getString(R.string.scan_net_error));
				} else if (msg.obj != null && msg.obj.toString().length() > 0) {
					// 100：免费次数已用完；-1：获取失败
					showToast(msg.obj.toString());
				} else {
					showToast(getString(msg.what == 100 ? R.string.video_free_used : R.string.video_url_failed));
				}
			}
		});
		request.setVideo(cware);
		request.request();
	}

	/**
	 * Copies ID, name and URL into the VideoInfo the player works from.
	 */
	private void play(ScanCware cware) {
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.setVideoID(String.valueOf(cware.getVideoID()));
		videoInfo.setVideoName(cware.getVideoName());
		videoInfo.setPlayUrl(cware.getVideoUrl());
		// The previous player is released before it is replaced, so two never run at once.
		if (player != null) {
			player.release();
		}
		player = new AvPlayerUi(this, R.id.sv_video, videoInfo);
		player.setPlayerListener(new BasePlayer.PlayerListener() {

			@Override
			public void onPrepared() {
				// The seek bar range is set from the real duration only once preparation finishes,
				// and playback starts then.
				videoSeekBar.setMax(player.getDuration());
				videoStateText.setText("");
				player.startPlayback();
			}

			@Override
			public void onBufferingProgress(int percent) {
				// Below 100 percent shows the loading text; 100 clears it.
				videoStateText.setText(percent < 100 ? getString(R.string.scan_loading) : "");
			}

			@Override
			public void onSeekComplete() {
				// Progress is synced only when a seek completes, not continuously during playback.
				videoSeekBar.setProgress(player.getCurrentPosition());
			}

			@Override
			public void onCompletion() {
				videoStateText.setText(R.string.video_completed);
			}
		});
		videoStateText.setText(getString(R.string.video_loading, videoInfo.getVideoName()));
		player.playVideo(videoInfo.getPlayUrl());
	}

	/**
	 * Reads the stored free-play count from AppPreferences on every call.
	 */
	private void showFreeCount() {
		freeCountText.setText(getString(R.string.video_free_count, AppPreferences.getInstance().getScanCourseVideoCount()));
	}

	/**
	 * Inflates one TextView row into the given layout; rows without a listener are display only.
	 */
	private void addRow(LinearLayout layout, String text, View.OnClickListener listener) {
		TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.item_point_row, layout, false);
		row.setText(text);
		if (listener != null) {
			row.setOnClickListener(listener);
		}
		layout.addView(row);
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Nulling player makes every player != null guard skip afterwards.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onBackPressed() {
		// 在知识点详情里返回列表
		if (detailView.getVisibility() == View.VISIBLE) {
			// Released before the list shows again, so nothing keeps playing; the detail rows stay
			// until the next openPoint clears them.
			releasePlayer();
			videoStateText.setText("");
			detailView.setVisibility(View.GONE);
			pointListView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only pauses; the player survives, and tapping the video resumes it.
		if (player != null) {
			player.pausePlayback();
		}
	}

	@Override
	protected void onDestroy() {
		// Released on the way out, leaving player null.
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Rows show the name, the teachers looked up by point ID (blank when none came back), and the
	 * faq, ebook and course counts.
	 */
	private class PointAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return points.size();
		}

		@Override
		public Object getItem(int position) {
			return points.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchPointActivity.this).inflate(R.layout.item_search_point, parent, false);
			}
			ScanPoint scanPoint = points.get(position);
			String teacher = teachers.get(scanPoint.getPointID());
			((TextView) convertView.findViewById(R.id.tv_point_item_name)).setText(scanPoint.getPointName());
			((TextView) convertView.findViewById(R.id.tv_point_item_teachers)).setText(teacher == null ? "" : teacher);
			((TextView) convertView.findViewById(R.id.tv_point_item_count)).setText(getString(R.string.point_counts,
					scanPoint.getFaqCnt(), scanPoint.getEbookCnt(), scanPoint.getCourseCnt()));
			return convertView;
		}
	}
}
