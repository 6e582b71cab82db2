/*
 * Starts MainActivity once and checks what startup leaves behind: a pager adapter with Home at
 * position 0 and Downloads at position 1, a start request for ClipboardMonitorService, and
 * Typeface.SERIF replaced by the font built from the fonts/roboto.ttf asset.
 */
package fb.video.downloaderforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v4.app.FragmentPagerAdapter;

import fb.video.downloaderforfacebook.ClipboardMonitorService;
import fb.video.downloaderforfacebook.fragments.DownloadsFragment;
import fb.video.downloaderforfacebook.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTabsStartsClipboardWatcherAndSwapsSerifFont() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        FragmentPagerAdapter adapter = (FragmentPagerAdapter) MainActivity.viewPager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Home", adapter.getPageTitle(0));
        assertTrue(adapter.getItem(0) instanceof HomeFragment);
        assertEquals("Downloads", adapter.getPageTitle(1));
        assertTrue(adapter.getItem(1) instanceof DownloadsFragment);
        // Robolectric records started services instead of running them, so this reads the recorded
        // intent.
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The shadow's family name is the asset path the typeface was created from.
        assertEquals("fonts/roboto.ttf", shadowOf(Typeface.SERIF).getFontDescription().getFamilyName());
    }
}
