/*
 * Checks that the app's start removes cached images that have gone unused for over three hours
 * from the "images" folder in the cache dir, while keeping recent ones. EarlierRunApplication, set
 * through @Config, seeds that folder before the normal onCreate runs. The start therefore finds
 * the files as if an earlier run had left them.
 */
package com.sylaza.beluga.images;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylaza.beluga.app.TestBelugaApplication;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ImageCacheCleanupTest.EarlierRunApplication.class)
public class ImageCacheCleanupTest {
    /** The app starting again after an earlier run left two cached images, one unused for 4 hours. */
    public static class EarlierRunApplication extends TestBelugaApplication {
        @Override
        public void onCreate() {
            // Each cached image is a .png with a matching .lru file, and the test expects each
            // pair to be removed or kept as a whole.
            File dir = new File(getCacheDir(), "images");
            dir.mkdirs();
            for (String name : new String[] { "old.png", "old.lru", "recent.png", "recent.lru" }) {
                File file = new File(dir, name);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                if (name.startsWith("old")) {
                    // The old pair is backdated by 4 hours, which is 14,400,000 ms and past the
                    // three-hour limit. The recent pair keeps its creation time.
                    file.setLastModified(System.currentTimeMillis() - 4 * 60 * 60 * 1000L);
                }
            }
            // The folder is seeded before super.onCreate so the start's cleanup sees the files.
            super.onCreate();
        }
    }

    @Test
    public void theStartDropsImagesUnusedForThreeHours() {
        final File dir = new File(app().getCacheDir(), "images");
        // The removal may not be done when the test begins, so the test polls for the .png to
        // disappear before checking the rest.
        idleUntil(() -> !new File(dir, "old.png").exists(), 20000);
        assertFalse(new File(dir, "old.lru").exists());
        assertTrue(new File(dir, "recent.png").exists() && new File(dir, "recent.lru").exists());
    }
}
