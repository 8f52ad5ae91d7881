/*
 * Checks under Robolectric that a warning logged through LogHelper, with its format argument
 * filled in, lands in a text file named after the app's package on external storage. It then
 * checks that sharing the log starts an ACTION_SEND activity whose stream is that same file.
 * Logging must be switched on and storage mounted before the warn call for the line to be written.
 */
package com.obdera.frame.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Logging: LogHelper's lines reach the log file, and "upload log" shares that file with QQ.
 */
@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    @Test
    public void logLinesReachTheSharedFile() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Storage is marked mounted before anything is logged, because the log file lives on
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogHelper.enabled = true;
        LogHelper.warn("BaseFileDownloader", "文件大小变化，上次%d", 1024L);

        File log = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + ".txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Passing the file text as the message shows the whole log when the line is missing; %d
        // with 1024L must come out as 1024 after the level letter and tag.
        assertTrue(text, text.contains("W/BaseFileDownloader: 文件大小变化，上次1024"));

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // A package with QQ's package name is installed in the shadow package manager, so the
        // share intent has a receiver to address.
        shadowOf(activity.getPackageManager()).installPackage(qq);
        LogHelper.shareLogFile(activity);
        // The shadow records the intent the activity started; the stream extra must be the file
        // read above.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(log), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
