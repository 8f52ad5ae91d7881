package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointActivity;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** 蜂博士: search points, open one (analysis, books, courses), play a course video. */
@RunWith(RobolectricTestRunner.class)
public class SearchPointActivityTest {

    static final String VIDEO = "http://media.ebook.example/sec/video/7001.mp4";

    static SearchPointActivity openPoint() throws Exception {
        StubServer.start();
        SearchPointActivity a = Robolectric.buildActivity(SearchPointActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_point_name)).setText("会计");
        a.findViewById(R.id.btn_point_search).performClick();
        ListView list = a.findViewById(R.id.lv_points);
        await(() -> list.getAdapter().getCount() == 6); // 5 points + "more"
        a.findViewById(R.id.tv_points_more).performClick();
        await(() -> list.getAdapter().getCount() == 7);
        list.performItemClick(null, 0, 0);
        LinearLayout courses = a.findViewById(R.id.ll_point_courses);
        LinearLayout books = a.findViewById(R.id.ll_point_books);
        await(() -> courses.getChildCount() == 2 && books.getChildCount() == 2);
        return a;
    }

    @Test
    public void searchOpenPointAndPlayCourse() throws Exception {
        SearchPointActivity a = openPoint();
        TextView analysis = a.findViewById(R.id.tv_point_analysis);
        await(() -> analysis.getText().toString().startsWith("会计要素包括"));
        assertTrue(((TextView) ((LinearLayout) a.findViewById(R.id.ll_point_books)).getChildAt(0)).getText().toString().contains("初级会计实务应试指南"));
        int before = AppPreferences.getInstance2().getScanCourseVideoCount();

        // the stand-in proxy does not stream: the device player fails on the proxy address, then plays the address itself
        MediaInfo proxied = new MediaInfo(1000, 0);
        proxied.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:11211/ssec/video/7001.mp4"), proxied);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(60000, 0));
        ((LinearLayout) a.findViewById(R.id.ll_point_courses)).getChildAt(0).performClick();
        SeekBar seek = a.findViewById(R.id.sb_video);
        await(() -> seek.getMax() == 60000);
        assertEquals(before - 1, AppPreferences.getInstance2().getScanCourseVideoCount());

        // pause by tapping the picture, then seek
        a.findViewById(R.id.sv_video).performClick();
        assertEquals("已暂停", ((TextView) a.findViewById(R.id.tv_video_state)).getText().toString());
        seek.setProgress(30000);
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        await(() -> seek.getProgress() >= 30000);
    }
}
