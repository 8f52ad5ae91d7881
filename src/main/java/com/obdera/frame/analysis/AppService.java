/*
 * Runs a set of one-shot background reports when the service is created. If the network is up, it
 * starts the signature check, the device-info upload, the member-level upload and the usage-time
 * upload, then asks the application to upload its statistics. Each step builds its own helper on
 * the application context and returns at once, so the requests run independently and none waits
 * for another. The service does nothing in onStartCommand beyond the default, and it returns no
 * binder.
 */
package com.obdera.frame.analysis;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.update.UpdateChecker;
import com.obdera.frame.util.NetworkUtil;

/**
 * 应用服务
 */
public class AppService extends Service {

    private Context context;
    private UpdateChecker updater;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // 网络可用检查
        if (NetworkUtil.isNetworkAvailable(context)) {
            LogHelper.info("AppService", "开始检查更新及提交统计数据");
            checkSign();// 签名检验
            uploadPhoneInfo();// 上传手机信息
            uploadMemberLevel();// 上传联盟ID
            uploadUseTime();// 提交使用时间
            ((BaseApplication) getApplication()).uploadStatistics();
        }
    }

    /**
     * 签名检验
     */
    private void checkSign() {
        new SignChecker(context.getApplicationContext()).checkSign();
    }

    /**
     * 上传手机信息
     */
    private void uploadPhoneInfo() {
        String appRuns = UserPrefs.getAppRun();
        String apps[] = appRuns.split(",");
        if (apps != null && apps.length > 0) {
            // The whole comma-joined string is passed on, not the split pieces; PhoneInfoUploader
            // splits it again into key#value pairs.
            new PhoneInfoUploader(context.getApplicationContext()).upload(appRuns);
        }
    }

    /**
     * 上传联盟ID
     */
    private void uploadMemberLevel() {
        new MemberLevelUploader(context.getApplicationContext()).uploadMemberLevel();
    }

    /**
     * 提交使用时间
     */
    private void uploadUseTime() {
        // 获取应用使用时间(秒)
        long useTime = UserPrefs.getUseTime();
        // 60*60*12 is 43200 seconds. A stored 50000 is reset to 0 in prefs and nothing is sent. A
        // stored 3600 skips this branch and is sent as "3600".
        if(useTime>60*60*12){//大于12小时，将用时时长更改为0
            UserPrefs.setUseTime(0);
            useTime = 0;
        }
        // A total of 0 is never sent, and UseTimeUploader zeroes the stored value only after a
        // successful upload.
        if (useTime > 0) {
            new UseTimeUploader(context.getApplicationContext()).upload(String.valueOf(useTime));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updater != null)
            updater.stop();
        LogHelper.info("AppService", "销毁");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
