/*
 * Offers to open another app or to fetch it. launchOrInstall checks whether the package named by
 * the current ExamAppInfo is installed. It then shows an ExamBaseDialogFragment that either starts
 * that app's launch intent or opens its download link with ACTION_VIEW. The constructor needs a
 * FragmentActivity because both dialogs are shown through its support fragment manager. setAppInfo
 * must be called before launchOrInstall, since both branches read appInfo.
 */
package com.obdera.chinaacc.ebook.app.entity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.obdera.chinaacc.ebook.exam.ui.fragment.ExamBaseDialogFragment;

public class AppLauncher {
    private Context context;
    private FragmentActivity activity;
    private ExamAppInfo appInfo;
    ExamBaseDialogFragment confirmDialog;

    public AppLauncher(Context context) {
        this.context = context;
        // The cast throws ClassCastException for any context that is not a FragmentActivity, such
        // as an application context.
        this.activity = (FragmentActivity) context;
    }

    public void setAppInfo(ExamAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * 已安装则提示启动，否则提示下载
     */
    public void launchOrInstall() {
        if (isInstalled(appInfo.getAppPackageName())) {
            showLaunchDialog();
        } else {
            showDownloadDialog();
        }
    }

    private boolean isInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch leaves packageInfo null, so the method returns false instead of failing.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    private void showLaunchDialog() {
        ExamBaseDialogFragment launchDialog = new ExamBaseDialogFragment();
        launchDialog.setTitle("温馨提示", 0);
        launchDialog.setMessage("检测到您已安装此应用，是否启动？", 0);
        launchDialog.setConfirmText("确定", 0);
        launchDialog.setCancelText("取消", 0);
        launchDialog
                .setCallback(new ExamBaseDialogFragment.DialogCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        try {
                            // Any exception from resolving or starting the launch intent is caught
                            // and only printed, so a failed launch leaves the user on the current
                            // screen.
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
        launchDialog.show(activity.getSupportFragmentManager(), "startAppDialog");
    }

    private void showDownloadDialog() {
        // Kept in a field so the callbacks can clear it; both cancel and confirm set it back to
        // null.
        confirmDialog = new ExamBaseDialogFragment();
        confirmDialog.setTitle("温馨提示", 0);
        confirmDialog.setMessage("是否下载此应用 ？", 0);
        confirmDialog.setConfirmText("确定", 0);
        confirmDialog.setCancelText("取消", 0);
        confirmDialog.setCallback(new ExamBaseDialogFragment.DialogCallback() {
            @Override
            public void onCancel() {
                confirmDialog = null;
            }

            @Override
            public void onConfirm() {
                confirmDialog = null;
                try {
                    // 下载地址缺少协议头时补上 http://
                    if (appInfo.getDownloadLink() != null
                            && !appInfo.getDownloadLink().startsWith("http")) {
                        appInfo.setDownloadLink("http://"
                                + appInfo.getDownloadLink());
                    }
                    Uri uri = Uri.parse(appInfo.getDownloadLink());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onDismiss() {
            }
        });
        confirmDialog.show(activity.getSupportFragmentManager(), "exitExamDialog");
    }
}
