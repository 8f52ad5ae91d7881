/*
 * Static accessors for user-level values kept under fixed keys in the AppPrefs file, so
 * AppPrefs.init must have succeeded before any of them is called. When a key is unset, the getters
 * fall back to an empty string, 0 or true.
 */
package com.obdera.frame.net;

import com.obdera.frame.util.StringUtil;

public abstract class UserPrefs
{
	public static AppPrefs getPrefs()
	{
		return AppPrefs.getInstance();
	}

	/**
	 * 用户uid
	 * 
	 * @return String
	 */
	public static String getUid()
	{
		return getPrefs().getString("preference_uid", "");
	}

	/**
	 * 设置用户uid
	 * 
	 * @param uid
	 *            uid
	 *            
	 */
	public static void setUid(String uid)
	{
		getPrefs().putString("preference_uid", uid);
	}

	/**
	 * 获得应用的使用时长（秒）
	 * 
	 * @return long
	 */

	public static long getUseTime()
	{
		return getPrefs().getLong("preference_app_start_time", 0);
	}

	/**
	 * 保存应用的使用时长（秒）
	 * 
	 * @param time
	 *            time
	 *            
	 */
	public static void setUseTime(long time)
	{
		getPrefs().putLong("preference_app_start_time", time);
	}

	/**
	 * 获得应用运行记录
	 * 
	 * @return String
	 */
	public static String getAppRun()
	{
		return getPrefs().getString("preference_app_run", "");
	}

	/**
	 * 追加应用运行记录
	 * 
	 * @param run
	 *            run
	 *            
	 */
	public static void addAppRun(String run)
	{
		// An empty run clears the record. Otherwise runs are joined with commas, so "a" followed
		// by "b" gives "a,b". Once the stored text exceeds 32768 characters, the next call wipes
		// it and drops that call's run as well.
		if (StringUtil.isEmpty(run))
		{
			getPrefs().putString("preference_app_run", "");
		} else
		{
			String runs = getAppRun();
			if (StringUtil.isEmpty(runs))
			{
				getPrefs().putString("preference_app_run", run);
			} else if (runs.length() > 32768)
			{
				getPrefs().putString("preference_app_run", "");
			} else
			{
				getPrefs().putString("preference_app_run", runs + "," + run);
			}
		}
	}

	/**
	 * 是否更新等级的标志
	 * 
	 * @return boolean
	 */
	public static boolean isUpdateLevel()
	{
		return getPrefs().getBoolean("preference_updateLevel", true);
	}

	/**
	 * 设定是否更新等级的标志
	 * 
	 * @param isUpdateLevel
	 */
	public static void setUpdateLevel(boolean isUpdateLevel)
	{
		getPrefs().putBoolean("preference_updateLevel", isUpdateLevel);
	}

}
