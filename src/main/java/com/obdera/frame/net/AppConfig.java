/*
 * Lazily loads a properties file from the app's assets into a static field that every caller
 * shares. init stores the context and the asset name. getProperties must be called after it, or it
 * returns null.
 */
package com.obdera.frame.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.obdera.frame.log.LogHelper;

/**
 * 读取应用配置文件
 *
 */
public class AppConfig
{

	protected String configName;
	protected Context context;
	protected static Properties properties;
	protected static String logTag = "BaseConfig";
	protected static AppConfig instance;

	public static AppConfig getInstance()
	{
		if (instance == null)
		{
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * 获得配置文件properties对象
	 *
	 * @return Properties
	 */
	public Properties getProperties()
	{
		if (properties == null && context != null)
		{
			// If opening the asset throws, properties stays null and the next call tries again. If
			// load throws after the object is created, that object is kept and never reloaded.
			try (InputStream is = context.getAssets().open(configName))
			{
				properties = new Properties();
				properties.load(is);
				LogHelper.info(logTag, "读取配置文件成功");
			}
			catch (IOException e)
			{
				LogHelper.error(logTag, "读取配置文件失败" + e.toString());
				e.printStackTrace();
			}
		}
		return properties;
	}

	/**
	 * 初始化配置文件
	 *
	 * @param context
	 *            ctx
	 * @param configName
	 *            配置文件名
	 */
	public void init(Context context, String configName)
	{
		this.context = context;
		this.configName = configName;
	}
}
