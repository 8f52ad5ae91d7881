/*
 * Checks runtime permissions against the application context; hasDenied reports true as soon as
 * any given permission is PERMISSION_DENIED.
 */
package com.obdera.chinaacc.ebook.permison;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限检查类
 */
public class PermissionChecker {

    private final Context context;

    PermissionChecker(Context context) {
        // Holding the application context keeps the checker from retaining an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 判断是否拒绝了权限
     * 
     * @param permissions
     * @return
     */
    boolean hasDenied(String... permissions) {
        boolean hasDenyPermission = false;
        // An empty array yields false, because no permission is examined.
        for (String permission : permissions) {
            if (isDenied(permission)) {
                //至少有一个权限被拒绝了
                hasDenyPermission = true;
                break;
            }
        }
        return hasDenyPermission;
    }

    /**
     * 判断单个权限是否被拒绝
     * 
     * @param permission
     * @return
     */
    private boolean isDenied(String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED);
    }

}
