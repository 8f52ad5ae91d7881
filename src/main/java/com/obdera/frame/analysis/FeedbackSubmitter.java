/*
 * Posts a feedback form through a RequestTask and reports progress to a RequestCallback. The
 * one-argument submit uses the built-in FeedbackCallback, which ties the request to a loading
 * dialog, a success toast and closing the activity. The request parameters go through the shared
 * REQUEST_FEEDBACK type, whose arg is set before the task is created from it. With no network
 * nothing runs and no callback is told.
 */
package com.obdera.frame.analysis;

import static com.obdera.frame.api.ApiRequestType.REQUEST_FEEDBACK;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.VolleyErrorHelper;
import com.obdera.R;
import com.obdera.frame.api.RequestCallback;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.model.FeedbackInfo;
import com.obdera.frame.net.LoadingDialogHelper;
import com.obdera.frame.request.RequestTask;
import com.obdera.frame.request.TaskListener;
import com.obdera.frame.request.params.ParamsBuilder;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.widget.ToastUtil;

public class FeedbackSubmitter
{

	private Activity activity;

	public FeedbackSubmitter(Activity activity)
	{
		this.activity = activity;
	}

	public void submit(FeedbackInfo info)
	{
		submit(info, new FeedbackCallback());
	}

	public void submit(FeedbackInfo info, final RequestCallback callback)
	{
		try
		{
			// 网络可用检查
			if (NetworkUtil.isNetworkAvailable(activity))
			{
				if (callback != null)
					callback.onStart();

				// 设置请求参数map
				if (info != null)
					REQUEST_FEEDBACK.arg = new ParamsBuilder().setData(info).build();

				// The task is built from REQUEST_FEEDBACK, so arg has to be set above first; when
				// info is null, arg is not touched here.
				final RequestTask<String> task = new RequestTask<String>(REQUEST_FEEDBACK);
				task.addListener(new TaskListener()
				{
					@Override
					public void onSuccess()
					{
						if (callback != null)
							callback.onSuccess(task.getResult());
					}

					@Override
					public void onFailure(Throwable t)
					{
						String msg = null;
						if (callback != null)
						{
							// An empty message from VolleyErrorHelper falls back to a fixed
							// failure text, so onFailure always gets a non-empty string. With no
							// callback, the failure is neither logged nor reported.
							msg = VolleyErrorHelper.getMessage(t, activity);
							if (TextUtils.isEmpty(msg))
								msg = "提交失败";

							LogHelper.error("AFeedback", msg);
							callback.onFailure(msg);
						}
					}

				});
				task.execute();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public class FeedbackCallback implements RequestCallback
	{
		@Override
		public void onStart()
		{
			LoadingDialogHelper.show(activity, "正在提交...");
		}

		@Override
		public void onSuccess(Object obj)
		{
			showSuccess((String) obj);
		}

		@Override
		public void onFailure(String msg)
		{
			// On failure the dialog is closed, but no toast is shown and the activity stays open.
			LoadingDialogHelper.dismiss(activity);
		}

		/**
		 * The json body is not read; success only needs the request to finish, and then the dialog
		 * is closed, the success string is shown and the activity is finished.
		 */
		public void showSuccess(String json)
		{
			LoadingDialogHelper.dismiss(activity);
			ToastUtil.show(activity, activity.getString(R.string.feedback_success));
			if (activity instanceof Activity)
			{
				activity.finish();
			}
		}

	}
}
