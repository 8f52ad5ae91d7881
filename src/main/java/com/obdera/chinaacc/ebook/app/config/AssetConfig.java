/*
 * Loads a properties file from the app's assets once and keeps it in a static field. init must be
 * called with a context and a file name before loadProperties; before that, loadProperties returns
 * null.
 */
package com.obdera.chinaacc.ebook.app.config;

import android.content.Context;

import com.obdera.frame.log.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * 放在asset目录下，需要初始化才能读取
 */
public class AssetConfig {
	protected Context context;
	protected static AssetConfig instance;
	/**
	 * Static, so after a load every later call returns the same Properties, even after init with
	 * another file.
	 */
	protected static Properties properties;

	protected static String TAG = "BaseConfig";
	// 配置文件的名字
	protected String assetFileName;

	public static AssetConfig getInstance() {
		if (instance == null) {
			instance = new AssetConfig();
		}
		return instance;
	}

	/**
	 * 读取配置信息
	 */
	public Properties loadProperties() {
		// If opening the asset fails, properties stays null and a later call tries again. If load
		// itself fails, the partly filled object is kept and not reloaded.
		if (properties == null && context != null) {
			// 以下开始读取配置文件
			try {
				InputStream is = context.getAssets().open(assetFileName);
				properties = new Properties();
				// Properties.load from a stream reads the bytes as ISO 8859-1.
				properties.load(is);
				LogHelper.info(TAG,"读取配置文件成功");
			} catch (IOException e) {
				LogHelper.error(TAG,"读取配置文件失败"+e.toString());
				e.printStackTrace();
			}
		}
		return properties;
	}
	
	/**
	 * 初始化
	 */
	public void init(Context context, String fileName) {
		this.context = context;
		this.assetFileName = fileName;
	}
}
