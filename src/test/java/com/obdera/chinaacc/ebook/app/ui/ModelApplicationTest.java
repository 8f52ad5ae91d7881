package com.obdera.chinaacc.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.net.ApiCache;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.net.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Properties;

/** The application's start-up, as the manifest starts it, sets up what its own config names. */
@RunWith(RobolectricTestRunner.class)
public class ModelApplicationTest {

    @Test
    public void startUpReadsConfigAndPreparesStorage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ModelApplication);
        Properties props = AppConfig.getInstance().getProperties();
        assertEquals("@med66.example", props.getProperty("domain"));
        assertEquals(BaseApplication.getInstance().getApplicationContext(), ModelApplication.getContext().getApplicationContext());

        AppPrefs.getInstance().putString("probe", "kept");
        assertEquals("kept", AppPrefs.getInstance().getString("probe", null));
        // isCacheValid says whether the api is due to be called again
        ApiCache.updateCacheTime("/probe");
        assertFalse(ApiCache.isCacheValid(5, "/probe"));
        assertTrue(ApiCache.isCacheValid(5, "/never-called"));

        // the folders are made on the external storage when it is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((ModelApplication) RuntimeEnvironment.getApplication()).createStorageDirs();
        File root = Environment.getExternalStorageDirectory();
        for (String key : new String[]{"dbpath", "downloadpath", "imagepath", "bookpath", "trypath", "hidepath"}) {
            assertTrue(key, new File(root, props.getProperty(key)).isDirectory());
        }
    }
}
