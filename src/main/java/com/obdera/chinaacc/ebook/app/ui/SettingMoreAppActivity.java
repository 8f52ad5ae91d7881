/*
 * Shows a list of apps fetched from the server in a fragment hosted by MainActivity; tapping a row
 * hands that app to AppLauncher, which starts or installs it. onCreateView wires the list, adapter
 * and menu button, and onActivityCreated triggers refresh. refresh sends a signed Volley request
 * whose response replaces the apps field. AppAdapter reads apps directly, so swapping the list and
 * calling notifyDataSetChanged is enough to redraw.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.AppLauncher;
import com.obdera.chinaacc.ebook.app.entity.ExamAppInfo;
import com.obdera.chinaacc.ebook.app.request.MoreAppRequest;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多应用：服务器推荐的应用，点击已安装则启动，否则去下载
 */
public class SettingMoreAppActivity extends Fragment {

	private ListView listView;
	private TextView emptyView;
	/**
	 * Starts empty so the adapter draws zero rows before the first response. refresh replaces the
	 * reference rather than adding to it.
	 */
	private List<ExamAppInfo> apps = new ArrayList<ExamAppInfo>();
	private AppAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more_app, container, false);
		listView = (ListView) view.findViewById(R.id.more_app_list);
		emptyView = (TextView) view.findViewById(R.id.more_app_empty);
		// The cast requires the hosting activity to be MainActivity; under any other host this
		// click throws ClassCastException.
		view.findViewById(R.id.more_app_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).toggle();
			}
		});
		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppLauncher launcher = new AppLauncher(getActivity());
				// No header views are added to this list, so position indexes apps directly.
				launcher.setAppInfo(apps.get(position));
				launcher.launchOrInstall();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refresh();
	}

	/**
	 * 从服务器获取推荐应用
	 */
	public void refresh() {
		// Without a network the request is never sent, and the current list and empty view stay as
		// they were.
		if (!NetworkUtil.isNetworkAvailable(getActivity())) {
			ToastUtil.show(getActivity(), getString(R.string.please_online_fault));
			return;
		}
		String time = DateUtil.format(new Date());
		Map<String, String> params = new HashMap<String, String>();
		// pkey hashes the platform source, the formatted time and the sign key, in that order.
		// time is sent beside it, so both must come from the same time string.
		params.put("pkey", HashUtil.hash(AppUrls.getPlatformSource() + time + AppUrls.getSignKey()));
		params.put("time", time);
		params.put("platformSource", AppUrls.getPlatformSource());
		params.put("platform", "1");
		// The host comes from the analysisapi property of AppConfig, and StringUtil.buildUrl
		// appends the parameters.
		String url = StringUtil.buildUrl(AppConfig.getInstance().getProperties().getProperty("analysisapi")
				+ ApiConstants.MORE_APP_PATH, params);
		BaseApplication.getInstance().getRequestQueue().add(new MoreAppRequest(url,
				new Response.Listener<List<ExamAppInfo>>() {
					@Override
					public void onResponse(List<ExamAppInfo> response) {
						// A null response counts as an empty list, which then shows the empty
						// view.
						apps = response == null ? new ArrayList<ExamAppInfo>() : response;
						adapter.notifyDataSetChanged();
						emptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the last loaded list stays, and the empty view appears only
						// if nothing has been loaded yet.
						emptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
					}
				}));
	}

	private class AppAdapter extends BaseAdapter {
		/**
		 * RGB_565 halves bitmap memory compared with ARGB_8888 but drops alpha. The launcher icon
		 * stands in while loading and on failure, and images are cached in memory and on disc.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc().build();

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when possible, so every field of the row is set again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_more_app, parent, false);
			}
			ExamAppInfo app = apps.get(position);
			ImageLoader.getInstance().displayImage(app.getAppUrl(),
					(ImageView) convertView.findViewById(R.id.more_app_icon), options);
			((TextView) convertView.findViewById(R.id.more_app_name)).setText(app.getAppName());
			((TextView) convertView.findViewById(R.id.more_app_recommend)).setText(app.getAppNameRecommend());
			return convertView;
		}
	}
}
