/*
 * Sets up process-wide services in a fixed order. attachBaseContext installs MultiDex and reads
 * configuration before anything else runs. onCreate then initialises the SDK manager, app info
 * with crash reporting, the framework, activity lifecycle tracking, a connectivity receiver
 * registered at runtime, speech, analytics exception capture and the reading module. Overridden
 * BaseApplication hooks choose the channel, which loads that channel's properties file into
 * AppConfig and sets mainChannel and entry. The same properties supply the names of the storage
 * directories created under external storage.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.config.ActivityLifecycleTracker;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.app.config.ConfigInitializer;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.receiver.ConnectionChangeReceiver;
import com.obdera.chinaacc.ebook.read.sdk.ReadSdkInitializer;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.NetUtil;
import com.obdera.frame.util.StoragePathUtils;
import com.obdera.frame.util.StringUtil;
import com.sdk.core.SdkManager;
import com.iflytek.cloud.SpeechUtility;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * 模块的application类 定义上下文对象 和 自定义一些共有的属性
 */
public class ModelApplication extends BaseApplication {
    // 主板块的Application类，主要用来设置上下文

    /**
     * 获得上下文
     */
    public static Context getContext() {
        // Gives static access to the appContext field inherited from BaseApplication, for code
        // that has no Context of its own.
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The SDK manager is initialised before app info and the framework.
        SdkManager.getInstance().init(this);
        initAppInfo();
        initFramework();
        // 注册activity的生命周期
        registerLifecycle();
        // 注册网络状态改变的广播（Android 7.0起清单中注册的收不到）
        registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        //科大讯飞语音初始化
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
        /**
         友盟统计
         */
        MobclickAgent.setCatchUncaughtExceptions(true);


        // 初始化阅读模块
        ReadSdkInitializer.init(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //启用分包
        MultiDex.install(this);
        // This runs after MultiDex.install, so classes in secondary dex files can load while
        // configuration is read.
        ConfigInitializer.initConfig(base);
    }

    /**
     * SD卡下创建文件夹
     */
    @Override
    protected void createStorageDirs() {
        // Directories are created only when the SD card check passes; otherwise the method just
        // writes a log line.
        if (NetUtil.isSdCardAvailable()) {// 如果SD卡可用，就在存储设置缓存目录
            String storageRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();

            // Each directory name comes from AppConfig's properties, which initChannel loads from
            // the channel's file.
            Properties prop = AppConfig.getInstance().getProperties();
            createDir(storageRoot, prop.getProperty("dbpath"));
            createDir(storageRoot, prop.getProperty("downloadpath"));
            createDir(storageRoot, prop.getProperty("imagepath"));
            createDir(storageRoot, prop.getProperty("bookpath"));
            createDir(storageRoot, prop.getProperty("trypath"));
            createDir(storageRoot, prop.getProperty("hidepath"));
        } else {
            LogHelper.info("BaseApplication", "没有SD卡!");
        }
    }

    /**
     * 创建SD卡目录
     *
     * @param root 根目录
     */
    private void createDir(String root, String path) {
        // For example, root /sdcard with path db gives /sdcard/db.
        String dirPath = root + File.separator + path;
        boolean result = FileUtils.createDir(dirPath);
        // Only a true result from FileUtils.createDir is logged; a false result passes silently.
        if (result)
            LogHelper.info("BaseApplication", "成功创建SD卡目录" + path);
    }

    /**
     * 初始化渠道信息，加载相应的配置文件和channelCode
     */
    @Override
    protected void initChannel() {
        // 初始化频道

        if (StringUtil.isEmpty("yxbook1") || "yxbook1".equals("kjbook1")) {

            mainChannel = "kjbook1";
            AppConfig.getInstance().init(appContext,
                    "@chinaacc.com" + ".properties");
            entry = "@portal-a.example";
        } else if ("yxbook1".equals("yxbook1")) {

            // The channel literal is yxbook1, so this branch is the one that runs. The first test
            // fails because the literal is neither empty nor kjbook1, and the tests after this one
            // are never reached. mainChannel, the properties file and entry are set here.
            mainChannel = "yxbook1";
            AppConfig.getInstance().init(appContext,
                    "@med66.com" + ".properties");
            entry = "@portal-b.example";
        } else if ("yxbook1".equals("jzbook1")) {

            mainChannel = "jzbook1";
            AppConfig.getInstance().init(appContext,
                    "@jianshe99.com" + ".properties");
            entry = "@portal-c.example";
        } else if ("yxbook1".equals("flbook1")) {

            mainChannel = "flbook1";
            AppConfig.getInstance().init(appContext,
                    "@chinalawedu.com" + ".properties");
            entry = "@portal-d.example";
        } else if("yxbook1".equals("zkbook1")) {
            mainChannel = "zkbook1";
            AppConfig.getInstance().init(appContext,
                    "@zikao365.com" + ".properties");
            entry = "@portal-e.example";
        }
        // 初始化链接配置文件
        AssetConfig.getInstance().init(appContext, "url.properties");

    }

    /**
     * 获取应用信息
     */
    private void initAppInfo() {

        // 设置app名称
        AppConstants.appName = StoragePathUtils.getAppName(appContext);

        // 设置是否显示LOG
        LogHelper.enabled = AppPreferences.getInstance()
                .isDebugMode();
        // 获取版本号
        try {
            // The package version name is stored through PageExtra.setSessionToken; "-1" stands in
            // when the package lookup fails.
            PageExtra.setSessionToken(this
                    .getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            PageExtra.setSessionToken("-1");
        }

        // Crash reporting starts inside initAppInfo, so it is running before initFramework is
        // called in onCreate.
        initCrashReport();
    }

    private void initCrashReport() {
        // 获取当前包名
        String packageName = getApplicationContext().getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // Reports are uploaded only from the main process, whose name equals the package name; a
        // null name from a failed lookup also counts as the main process.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // For example, pid 1234 reads /proc/1234/cmdline, whose first line is the process name
            // padded with NUL characters.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // String.trim removes every character up to U+0020, which includes the trailing
                // NUL padding from cmdline.
                processName = processName.trim();
            }
            // readLine returns null for an empty file, and that null is passed back unchanged.
            return processName;
        } catch (Throwable throwable) {
            // Any failure, such as a missing /proc entry, falls through to return null after the
            // finally block closes the reader.
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 注册activity的生命周期
     */
    private void registerLifecycle() {
        // Activity lifecycle callbacks exist only from API 14, so older devices skip tracking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 注册activity的生命周期
            registerActivityLifecycleCallbacks(ActivityLifecycleTracker
                    .getInstance());
        }
    }
}
