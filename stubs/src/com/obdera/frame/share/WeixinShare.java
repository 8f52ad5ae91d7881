package com.obdera.frame.share;

import android.app.Activity;

/**
 * STAND-IN for the WeChat (Weixin) open SDK share wrapper, which no registry serves in a form that runs
 * here. Sharing a file does nothing; only the calls the app makes are here.
 */
public class WeixinShare {

    public WeixinShare(Activity activity, String appId) {
    }

    /** Shares a file to WeChat. */
    public void shareFile(String path) {
    }
}
