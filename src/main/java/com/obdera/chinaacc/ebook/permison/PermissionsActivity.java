/*
 * Carries out a runtime permission request for PermissionRequester. Permissions, dialog title and
 * content arrive as intent extras. onResume checks them, asks the system for any still denied, and
 * finishes with a granted result once none are. onRequestPermissionsResult either leaves the
 * re-check to the next onResume or, on any denial, shows a non-cancelable dialog whose positive
 * button opens the app settings and whose negative button reports denial. The granted flag links
 * these callbacks across the resume that follows the system permission prompt.
 */
package com.obdera.chinaacc.ebook.permison;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.permison.dialog.PermissionDialog;

/**
 * 申请权限的activity,并在申请权限后，返回activity处理
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * Code for requestPermissions inside this activity, separate from the requestCode 101 used to
     * start it.
     */
    private static final int REQUEST_PERMISSION = 0;
    private PermissionChecker checker;
    /**
     * 为false时，下一次onResume不检查权限
     */
    private boolean granted;
    private String title = "";
    private String content = "";

    /**
     * 启动当前权限申请Activity
     * 
     * @param activity
     * @param requestCode 请求码
     * @param title 权限提示Dialog标题
     * @param content 权限提示Dialog内容
     * @param permissions 请求的权限
     */
    static void startPermissionActivity(Activity activity, int requestCode, String title, String content,
            String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        // Same key that onCreate requires and getRequestedPermissions reads back.
        intent.putExtra("com.obdera.permission.extra_permission", permissions);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the activity without this extra fails immediately, so it must be launched
        // through startPermissionActivity.
        if (getIntent() == null || !getIntent().hasExtra("com.obdera.permission.extra_permission")) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        checker = new PermissionChecker(this);
        // Starting as true makes the first onResume perform the check.
        granted = true;
    }

    private void requestRuntimePermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform delivers this before the onResume that follows the system prompt. With
        // granted true, that resume re-checks and finishes; with false, it only resets the flag,
        // so no new request is made while the dialog is up.
        if (requestCode == REQUEST_PERMISSION && allGranted(grantResults)) {
            granted = true;
        } else {
            granted = false;
            showRationaleDialog(title, content);
        }
        // The result is reported once: a grant from onResume, a denial from the dialog's cancel.
    }

    /**
     * 用户没有允许给要的权限,提示用户设置权限的dialog
     * 
     * @param title 提示Dialog标题
     * @param content 提示Dialog内容
     */
    private void showRationaleDialog(String title, String content) {
        PermissionDialog dialog = new PermissionDialog(this);
        // setCancelable(false) means the dialog is left only through one of its two buttons.
        dialog.create().setCancelable(false).setTitle(title).setMessage(content)
                .setNegativeButton(getString(R.string.permission_dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The starting activity receives RESULT_FIRST_USER for a denial;
                        // finishGranted reports success with RESULT_CANCELED.
                        setResult(RESULT_FIRST_USER);
                        PermissionRequester.notifyResult(false);
                        PermissionsActivity.this.finish();
                    }
                }).setPositiveButton(getString(R.string.permission_dialog_setting), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only opens settings, and the dialog closes afterwards; on return,
                        // onResume with granted true re-checks and either finishes or asks again.
                        openAppSettings();
                    }
                }).show();
        // Reads the public button field, which create has filled.
        dialog.positiveButton.setTextColor(resolveColor(this, R.color.text_green));
    }
    
    
    /***
     * 通过Intent启动应用权限设置页面
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" scheme makes the settings screen open on this app's own details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private boolean allGranted(int[] grantResults) {
        // An empty array, as delivered when a request is interrupted, counts as granted; onResume
        // then re-checks the real state.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume from the launching intent, so the dialog text is ready before any
        // denial.
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        if (granted) {
            String[] permissions = getRequestedPermissions();
            if (checker.hasDenied(permissions)) {
                requestRuntimePermissions(permissions);
                return;
            }
            finishGranted();
        } else {
            // Skips exactly one check: the resume that follows a denial while the dialog is shown.
            this.granted = true;
        }
    }

    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("com.obdera.permission.extra_permission");
    }

    private void finishGranted() {
        this.setResult(RESULT_CANCELED);
        PermissionRequester.notifyResult(true);
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * 获取颜色值
     * @param ctx
     * @param colorRes
     * @return
     */
    public static int resolveColor(Context ctx, int colorRes) {
        return ContextCompat.getColor(ctx, colorRes);
    }
}
