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
	 * 获得应用开始时间
	 * 
	 * @return long
	 */

	public static long getAppStartTime()
	{
		return getPrefs().getLong("preference_app_start_time", 0);
	}

	/**
	 * 保存应用开始时间
	 * 
	 * @param time
	 *            time
	 *            
	 */
	public static void setAppStartTime(long time)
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
	 * 追加应用运行记录res2
	 * 
	 * @param res2
	 *            res2
	 *            
	 */
	public static void addAppRun(String res2)
	{
		if (StringUtil.isEmpty(res2))
		{
			getPrefs().putString("preference_app_run", "");
		} else
		{
			String res1 = getAppRun();
			if (StringUtil.isEmpty(res1))
			{
				getPrefs().putString("preference_app_run", res2);
			} else if (res1.length() > 32768)
			{
				getPrefs().putString("preference_app_run", "");
			} else
			{
				getPrefs().putString("preference_app_run", res1 + "," + res2);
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
