package com.obdera.chinaacc.ebook.permison.callback;

/**
 * Receives the outcome of PermissionRequester.request; either method can fire more than once for
 * one request.
 */
public interface PermissionCallback {
	//权限请求通过
    void onGranted();
    //请求被拒绝
    void onDenied();
}
