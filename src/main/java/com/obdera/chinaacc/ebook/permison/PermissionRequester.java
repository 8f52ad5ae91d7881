/*
 * Entry point for permission requests. request stores the callback in a static field, then either
 * reports success at once or starts PermissionsActivity, which later calls notifyResult to
 * dispatch to that stored callback. Because the callback is static, only the latest request's
 * callback is reachable, so a second request made before the first finishes replaces it.
 */
package com.obdera.chinaacc.ebook.permison;

import android.app.Activity;

import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;

/**
 * 权限请求类
 */
public class PermissionRequester {
    private static PermissionCallback callback;
    /**
     * Passed to startActivityForResult, so the calling activity sees 101 in onActivityResult.
     */
    private static int requestCode = 101;
    static PermissionChecker checker;

    public PermissionRequester() {
    }

    public static void request(Activity activity, PermissionCallback callback, String title, String content, String... permissions) {
        PermissionRequester.callback = callback;
        checker = new PermissionChecker(activity);
        //判断是否有权限被拒绝,有则启动权限申请界面
        if (permissions == null || !checker.hasDenied(permissions)) {
            notifyResult(true);
        } else {
            PermissionsActivity.startPermissionActivity(activity, requestCode, title, content, permissions);
        }
    }

    /**
     * 通知回调：权限通过/权限被拒绝
     * 
     * @param result
     */
    static void notifyResult(boolean result) {
        // With no stored callback, the result is dropped.
        if (result && callback != null) {
            callback.onGranted();
        } else if (!result && callback != null) {
            callback.onDenied();
        }
    }
    
    
}
