package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AboutActivity;
import com.obdera.frame.analysis.SessionTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The watchdog's kick broadcast shows the "logged in elsewhere" dialog over the open screen. */
@RunWith(RobolectricTestRunner.class)
public class KickTest {

    @Test
    public void kickBroadcastShowsMessageDialog() {
        PageExtra.setAccountId("1000001");
        PageExtra.setLoggedIn(true);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();

        Intent kick = new Intent(SessionTimer.ACTION_KICK).setPackage(screen.getPackageName())
                .putExtra("pakagename", screen.getPackageName())
                .putExtra("WatchDog_message", "您的账号已在其他设备登录，您已被迫下线");
        screen.sendBroadcast(kick);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的账号已在其他设备登录，您已被迫下线",
                ((TextView) dialog.findViewById(R.id.message_dialog_message)).getText().toString());
        dialog.findViewById(R.id.message_dialog_button).performClick();
        assertTrue(!dialog.isShowing());
    }
}
