/*
 * Runs BaseFileDownloader against the stub's download endpoints. SampleDownloader fills in the
 * fields a caller sets and can pause itself once pauseAt bytes have arrived. The first test pauses
 * mid-file, checks the three Range headers and the per-thread progress stored in DownloadTempDao,
 * then lets a second downloader resume and request only the missing bytes. The other tests cover a
 * URL whose server ignores Range and a dead host that is replaced. FrameEndpoints.takeRanges
 * returns the headers recorded since its last call, so the test calls it once before downloading
 * to discard earlier ones.
 */
package com.obdera.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.download.down.SiteInfo;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.stub.FrameEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The multi-thread downloader against the stub: three ranged connections, a pause that leaves the
 * progress in download_temp and a second run that resumes from it; a server that ignores Range (200);
 * a dead host replaced by the one getDownIp names.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFileDownloaderTest {

    /** A downloader as a caller sets one up; it can pause itself once a share of the file has arrived. */
    static class SampleDownloader extends BaseFileDownloader {
        /**
         * Long.MAX_VALUE means the downloader never pauses itself unless a test lowers it.
         */
        long pauseAt = Long.MAX_VALUE;

        SampleDownloader(String url) {
            context = BaseApplication.appContext;
            fileName = "sample.zip";
            savePath = new File(context.getFilesDir(), "down").getPath();
            threadCount = 3;
            siteInfo = new SiteInfo("1", "2", "med66", "c100");
            resolvedUrl = url;
            monitorIntervalMs = 50;
        }

        @Override
        protected synchronized void addDownloaded(int downloaded) {
            super.addDownloaded(downloaded);
            if (downloadedBytes >= pauseAt)
                setPaused(true);
        }

        public void onPrepared() {
        }

        public void onProgress() {
        }
    }

    @Test(timeout = 60000)
    public void rangedPauseAndResume() throws Exception {
        StubServer.start();
        byte[] expected = FrameEndpoints.sampleBytes();
        FrameEndpoints.takeRanges();
        SampleDownloader first = new SampleDownloader("http://dl1.download.example/down/sample.zip");
        first.pauseAt = expected.length / 3;
        first.download();
        // Integer division, as the downloader's block size; for a 300-byte sample the expected
        // headers are bytes=0-99, bytes=100-199 and bytes=200-299.
        long block = expected.length / 3;
        List<String> ranges = FrameEndpoints.takeRanges();
        assertTrue(ranges.toString(), ranges.contains("bytes=0-" + (block - 1))
                && ranges.contains("bytes=" + block + "-" + (2 * block - 1))
                && ranges.contains("bytes=" + 2 * block + "-" + (3 * block - 1)));
        long saved = 0;
        // Adds up the bytes each thread saved; a total strictly between zero and the file length
        // proves the pause left partial progress.
        for (long done : new DownloadTempDao(BaseApplication.appContext).queryThreadProgress("med66_c100").values())
            saved += done;
        assertTrue("saved " + saved, saved > 0 && saved < expected.length);

        // A fresh downloader with the same fields picks up the saved progress.
        new SampleDownloader("http://dl1.download.example/down/sample.zip").download();
        // the second run asks only for the bytes the first one had not saved
        long asked = 0;
        for (String r : FrameEndpoints.takeRanges()) {
            if (r.startsWith("bytes="))
                asked += Long.parseLong(r.substring(r.indexOf('-') + 1)) - Long.parseLong(r.substring(6, r.indexOf('-'))) + 1;
        }
        // Requested plus saved equals the file length only if no saved byte is fetched again.
        assertEquals(expected.length - saved, asked);
        assertArrayEquals(expected, Files.readAllBytes(first.saveFile.toPath()));
        // A finished download leaves no saved progress behind.
        assertEquals(0, new DownloadTempDao(BaseApplication.appContext).queryThreadProgress("med66_c100").size());
    }

    @Test(timeout = 60000)
    public void serverIgnoringRange() throws Exception {
        StubServer.start();
        SampleDownloader d = new SampleDownloader("http://dl1.download.example/down/sample-norange.zip");
        d.download();
        assertArrayEquals(FrameEndpoints.sampleBytes(), Files.readAllBytes(d.saveFile.toPath()));
    }

    @Test(timeout = 60000)
    public void deadHostFallsBackToDownIp() throws Exception {
        StubServer.start();
        SampleDownloader d = new SampleDownloader("http://dead.download.example/down/sample.zip");
        d.download();
        // After the fallback, resolvedUrl holds the replacement host's address, and the file still
        // arrives whole.
        assertEquals("http://dl1.download.example/down/sample.zip", d.resolvedUrl);
        assertArrayEquals(FrameEndpoints.sampleBytes(), Files.readAllBytes(d.saveFile.toPath()));
    }
}
