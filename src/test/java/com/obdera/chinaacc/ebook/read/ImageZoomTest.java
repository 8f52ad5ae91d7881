/*
 * Tests the viewer for images in a book. The reader pages through a downloaded book until a page
 * has an image line, and a tap on that line starts ImageZoomAct with the image's file path. The
 * viewer's enlarge and narrow buttons then step the PhotoView scale between 1 and 5, and a tap on
 * the photo closes it.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.view.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** 书中图片：点图片全屏看，放大、缩小，点一下关闭。 */
@RunWith(RobolectricTestRunner.class)
public class ImageZoomTest {

    @Test
    public void tapImageEnlargeNarrowAndClose() throws Exception {
        // a downloaded book carries its images
        ReadTests.loginOwner();
        ReadTests.download();
        ReadActivity a = ReadTests.open(true);
        ((android.view.ViewGroup) a.findViewById(R.id.redwebview).getParent()).performClick();
        ReadView view = (ReadView) a.findViewById(R.id.read);
        // turn to the page with the first chapter's figure
        PageInfo.Line image = null;
        // Lines with a positive height are images. Up to 10 pages are searched, and after each
        // page without one the reader turns a page and waits for the cache state to return to 1.
        for (int n = 0; image == null && n < 10; n++) {
            for (PageInfo.Line line : ReadPageCache.getInstance(2).getPage(a).lines) {
                if (line.height > 0) image = line;
            }
            if (image == null) {
                view.turnNextPage();
                ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1);
            }
        }
        assertNotNull(image);
        // The tap lands at the vertical middle of the image line, inside the figure.
        ReadTests.tap(view, view.getWidth() / 2f, image.y + image.height / 2f);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageZoomAct.class.getName(), i.getComponent().getClassName());
        assertTrue(new File(i.getStringExtra("path")).isFile());

        ImageZoomAct z = Robolectric.buildActivity(ImageZoomAct.class, i).setup().get();
        PhotoView photo = (PhotoView) z.findViewById(R.id.show_image);
        assertNotNull(photo.getDrawable());
        z.findViewById(R.id.enlarge_image_btn).performClick();
        // Each enlarge step adds 2 to the scale, 1 to 3 to 5, and 5 is the cap. Two narrow steps
        // go from 5 back to 1.
        assertEquals(3f, photo.getScale(), 0.01f);
        z.findViewById(R.id.enlarge_image_btn).performClick();
        assertEquals(5f, photo.getScale(), 0.01f); // the largest
        z.findViewById(R.id.narrow_image_btn).performClick();
        z.findViewById(R.id.narrow_image_btn).performClick();
        assertEquals(1f, photo.getScale(), 0.01f);

        ReadTests.tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        // The main looper is idled for a second so work queued by the tap can run before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(z.isFinishing());
    }
}
