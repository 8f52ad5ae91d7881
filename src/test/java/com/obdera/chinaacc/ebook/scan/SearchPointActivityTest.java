/*
 * Drives the point search screen against the stub server. A search is run, one more result is
 * fetched, and the first point is opened until its books and courses are shown. openPoint is
 * shared with the ask test as the way to a point screen with its detail loaded. Playback is
 * checked by having Robolectric's media player read the local proxy's stream: only when it gets
 * back exactly the served file does it report a one-second video. A seek bar maximum of 1000
 * therefore shows that the proxy relayed the bytes unchanged.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** 蜂博士: search points, open one (analysis, books, courses), play a course video. */
@RunWith(RobolectricTestRunner.class)
public class SearchPointActivityTest {

    /**
     * The address the player is given in proxy mode; read() fetches from it, and the media info
     * provider matches data sources against it.
     */
    static final String PROXIED = "http://127.0.0.1:11211/ssec/video/7001.mp4";

    /**
     * Leaves the screen with the first result's detail loaded, showing two courses and two books.
     */
    static SearchPointActivity openPoint() throws Exception {
        StubServer.start();
        SearchPointActivity a = Robolectric.buildActivity(SearchPointActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_point_name)).setText("会计");
        a.findViewById(R.id.btn_point_search).performClick();
        ListView list = a.findViewById(R.id.lv_points);
        await(() -> list.getAdapter().getCount() == 6); // 5 points + "more"
        // Tapping more fetches a further result, raising the row count from 6 to 7.
        a.findViewById(R.id.tv_points_more).performClick();
        await(() -> list.getAdapter().getCount() == 7);
        // Position 0 is the first point, and the click loads its detail.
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
        // The count is read before playing, because starting a course is expected to take one from
        // it.
        int before = AppPreferences.getInstance().getScanCourseVideoCount();

        // proxy play (the default): the device player reads the stream at the proxy's address, which
        // relays the course's video from the server as it is (a one-second MP4)
        byte[] video = Files.readAllBytes(new File(StubServer.DATA, "scan/course.mp4").toPath());
        // Every other data source gets null info, so only the proxy address yields a playable
        // video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(PROXIED)) ? read(video) : null);
        ((LinearLayout) a.findViewById(R.id.ll_point_courses)).getChildAt(0).performClick();
        SeekBar seek = a.findViewById(R.id.sb_video);
        // A maximum of 1000 is the duration in milliseconds that read() reports for the one-second
        // file.
        await(() -> seek.getMax() == 1000);
        assertEquals(before - 1, AppPreferences.getInstance().getScanCourseVideoCount());
        // An empty state text is what the screen shows while playing.
        assertEquals("", ((TextView) a.findViewById(R.id.tv_video_state)).getText().toString());

        // pause by tapping the picture, then seek: it plays on from there
        a.findViewById(R.id.sv_video).performClick();
        assertEquals("已暂停", ((TextView) a.findViewById(R.id.tv_video_state)).getText().toString());
        seek.setProgress(500);
        // setProgress alone does not raise onStopTrackingTouch, so the listener's stop callback is
        // called by hand, as if a finger were lifted.
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Progress at or past 500 shows that playback went on from the seek point.
        await(() -> seek.getProgress() >= 500);
        assertEquals("", ((TextView) a.findViewById(R.id.tv_video_state)).getText().toString());
    }

    /** A search made while a point is open shows its results. */
    @Test
    public void searchFromAnOpenPointShowsTheList() throws Exception {
        SearchPointActivity a = openPoint();
        ((EditText) a.findViewById(R.id.et_point_name)).setText("心肌");
        a.findViewById(R.id.btn_point_search).performClick();
        ListView list = a.findViewById(R.id.lv_points);
        // A wait on two rows: the single point plus the more row.
        await(() -> list.getAdapter().getCount() == 2); // 1 point + "more" (hidden)
        assertEquals(View.VISIBLE, list.getVisibility());
        // The detail pane is hidden while the result list is shown.
        assertEquals(View.GONE, a.findViewById(R.id.sv_point_detail).getVisibility());
    }

    /** The device player's reading: the stream at the proxy's address, a one-second video if it is the served file. */
    static MediaInfo read(byte[] video) {
        // Proxy.NO_PROXY skips any system proxy settings, so the local address is reached
        // directly.
        try (InputStream in = new URL(PROXIED).openConnection(Proxy.NO_PROXY).getInputStream()) {
            byte[] got = new byte[video.length];
            // readFully takes exactly the served length and throws EOFException on a shorter
            // stream, which the catch turns into null.
            new DataInputStream(in).readFully(got);
            // A read() below zero then confirms nothing follows, so a longer stream is rejected
            // too.
            return Arrays.equals(got, video) && in.read() < 0 ? new MediaInfo(1000, 0) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
