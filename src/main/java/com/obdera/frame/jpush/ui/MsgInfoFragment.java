/*
 * Shows the signed-in user's push messages as a list. refresh() queries the history provider for
 * rows matching this app's package and the uid argument, copies each row into a ContentValues in
 * msgs, and tells MsgAdapter to redraw from that list. Tapping a row calls openMsg, which marks an
 * unread row as read in the provider and opens its url in WebActivity. refresh() needs context,
 * which comes from the two-argument constructor or from onCreateView, so on a system-recreated
 * instance it does nothing until the view exists.
 */
package com.obdera.frame.jpush.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.R;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.WebActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息列表：当前用户收到的推送消息，新的在前，未读的有标记；点开即标为已读，有链接的打开链接
 */
public class MsgInfoFragment extends Fragment {

	private Context context;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Backing list for MsgAdapter; only refresh() refills it, and ListView positions index
	 * straight into it.
	 */
	private final List<ContentValues> msgs = new ArrayList<ContentValues>();
	private final MsgAdapter adapter = new MsgAdapter();
	/**
	 * Shared formatter with minute precision; it is used only from getView on the UI thread.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** 界面重建时由系统调用 */
	public MsgInfoFragment() {
	}

	/**
	 * uid goes into the arguments Bundle so it survives a system recreation; context does not, and
	 * onCreateView takes the application context in its place.
	 */
	public MsgInfoFragment(Context context, String uid) {
		this.context = context;
		Bundle args = new Bundle();
		args.putString("uid", uid);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (context == null) {
			context = getActivity().getApplicationContext();
		}
		View view = inflater.inflate(R.layout.fragment_msg_info, container, false);
		listView = (ListView) view.findViewById(R.id.lv_msg);
		emptyView = (TextView) view.findViewById(R.id.tv_msg_empty);
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		// 长按消息弹出 MsgActivity 的菜单
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position matches msgs order because the adapter draws from the same list.
				openMsg(msgs.get(position));
			}
		});
		// Loading after the adapter is set fills the list on first display.
		refresh();
		return view;
	}

	/** 重新读取消息列表 */
	public void refresh() {
		if (context == null) {
			return;
		}
		msgs.clear();
		// Rows are limited to this package and this uid, newest date first, and for equal dates
		// the higher _id (the later insert) first. The projection order fixes the column indexes
		// read below, so the two must change together.
		Cursor cursor = context.getContentResolver().query(JPushHistoryContentProvider.CONTENT_URI,
				new String[] { "_id", "title", "content", "url", "date", "state" }, "package=? and uid=?",
				new String[] { context.getPackageName(), getArguments().getString("uid") }, "date desc, _id desc");
		// A null cursor leaves the list empty but still notifies the adapter, so the empty view
		// shows.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues msg = new ContentValues();
				msg.put("_id", cursor.getLong(0));
				msg.put("title", cursor.getString(1));
				msg.put("content", cursor.getString(2));
				msg.put("url", cursor.getString(3));
				msg.put("date", cursor.getLong(4));
				msg.put("state", cursor.getInt(5));
				msgs.add(msg);
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	private void openMsg(ContentValues msg) {
		// Only unread rows (state 0) are written back. The local msgs entry is left as it is, so
		// the unread mark goes away on the next refresh().
		if (msg.getAsInteger("state") == 0) {
			ContentValues values = new ContentValues();
			values.put("state", true);
			context.getContentResolver().update(JPushHistoryContentProvider.CONTENT_URI, values, "_id=?",
					new String[] { String.valueOf(msg.getAsLong("_id")) });
		}
		String url = msg.getAsString("url");
		// A message without a url is only marked read; nothing opens.
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("Title", msg.getAsString("title"));
			intent.putExtra("Url", url);
			startActivity(intent);
		}
	}

	private class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row's _id, so ids stay stable across refreshes.
			return msgs.get(position).getAsLong("_id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and every field below is set on each call, so a reused row never
			// keeps another message's text.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_info, parent, false);
			}
			ContentValues msg = msgs.get(position);
			((TextView) convertView.findViewById(R.id.tv_msg_title)).setText(msg.getAsString("title"));
			((TextView) convertView.findViewById(R.id.tv_msg_content)).setText(msg.getAsString("content"));
			((TextView) convertView.findViewById(R.id.tv_msg_date)).setText(dateFormat.format(new Date(msg.getAsLong("date"))));
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the mark
			// shows; any nonzero state counts as read.
			convertView.findViewById(R.id.iv_msg_unread).setVisibility(msg.getAsInteger("state") == 0 ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
