/*
 * Exercises the Downloads tab against real files in the app's storage folder. setUp writes two
 * videos with set sizes and dates and registers their durations with the media shadow; showTab
 * opens MainActivity on page 1; row lays out the list so view holders can be clicked.
 * Common.arrayList is the list the fragment fills, so tests read it directly and setUp replaces it
 * each time. Play and share intents are checked by resolving their URIs through the app's
 * FileProvider with assertOpens.
 */
package fb.video.downloaderforfacebook.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fb.video.downloaderforfacebook.R;
import fb.video.downloaderforfacebook.activities.MainActivity;
import fb.video.downloaderforfacebook.model_adapter.AdapterDownloads;
import fb.video.downloaderforfacebook.utilities.Common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {

    private MainActivity activity;
    private DownloadsFragment downloads;
    private File older, newer;

    @Before
    public void setUp() throws Exception {
        // Static, so without a fresh list one test's rows would leak into the next.
        Common.arrayList = new ArrayList<>();
        // FileProvider keeps its roots across tests, and each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // AsyncTask background work runs inline, while posted results still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File folder = new File(Environment.getExternalStorageDirectory() + "/.FB Video Downloader");
        folder.mkdirs();
        // older is 1536 bytes long, lasts 65 s and is dated 1000000000 ms; newer is 2048 bytes,
        // lasts 3725 s and is dated later, so it sorts first.
        older = video(folder, "older.mp4", 1536, 65000, 1000000000L);
        newer = video(folder, "newer.mp4", 2048, 3725000, 2000000000L);
    }

    /**
     * Makes an empty file of exactly size bytes and stamps its modification time. It also
     * registers a duration of millis with ShadowMediaPlayer for the file's URI, so duration
     * lookups on it return that value.
     */
    private File video(File folder, String name, int size, int millis, long modified) throws IOException {
        File file = new File(folder, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    /**
     * With readGranted false, READ_EXTERNAL_STORAGE stays ungranted and the tab has to ask for it;
     * downloads is the instance the pager shows at index 1.
     */
    private void showTab(boolean readGranted) {
        if (readGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        downloads = (DownloadsFragment) ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(1);
        MainActivity.viewPager.setCurrentItem(1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at 480x800 first; a position outside the laid-out rows gives null.
     */
    private AdapterDownloads.MyViewHolder row(int position) {
        RecyclerView list = activity.findViewById(R.id.rvTab3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (AdapterDownloads.MyViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The URI that goes to another app finds the video through the app's provider. */
    private void assertOpens(File video, Uri uri) {
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(video.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(video.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Clicks a button of the newest dialog and idles so its effect reaches the views.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void showingTheTabListsTheFolderNewestFirstWithTotals() throws IOException {
        showTab(true);
        // Rows are ordered by modification time with the newest first: 2000000000 comes before
        // 1000000000.
        assertEquals(newer.getPath(), Common.arrayList.get(0).getVideoPath());
        assertEquals(older.getPath(), Common.arrayList.get(1).getVideoPath());
        // 3725000 ms is 1 h 2 min 5 s, and the row shows 02:05, the minutes within the hour and
        // the seconds.
        assertEquals("02:05", row(0).videoLength.getText().toString());
        // 2048 bytes is exactly 2 KB, printed without a decimal because the fraction is zero.
        assertEquals("2 KB", row(0).Video_Size.getText().toString());
        assertEquals("01:05", row(1).videoLength.getText().toString());
        assertEquals("Total Videos: 2", text(R.id.tvTotalVideos));
        // 1536 + 2048 = 3584 bytes, which is 3.5 KB.
        assertEquals("Total Size: 3.5 KB", text(R.id.tvTotalSize));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_ph_no_downloads).getVisibility());

        // A file that can't be played, found by two visits whose scans both wait.
        File broken = new File(older.getParentFile(), "broken.mp4");
        broken.createNewFile();
        broken.setLastModified(500000000L);
        List<Runnable> scans = new ArrayList<>();
        // Background scans are now queued rather than run, so both visits start their scans before
        // either finishes.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        for (int visit = 0; visit < 2; visit++) {
            MainActivity.viewPager.setCurrentItem(0);
            MainActivity.viewPager.setCurrentItem(1);
        }
        // Both queued scans run back to back, yet the list ends with three rows, not six, so a
        // second scan adds no duplicates.
        scans.forEach(Runnable::run);
        idle();
        assertEquals(3, Common.arrayList.size());
        // broken.mp4 has no registered duration and the oldest timestamp, so it sorts last and
        // shows 00:00.
        assertEquals("00:00", Common.arrayList.get(2).getVideoLength());
        assertEquals("Total Videos: 3", text(R.id.tvTotalVideos));
    }

    @Test
    public void refusalOrAnEmptyFolderShowsThePlaceholder() {
        showTab(false);
        // Without the grant, showing the tab requests READ_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Feeding a denial back through the activity must show the placeholder and leave the list
        // empty.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ph_no_downloads).getVisibility());
        assertTrue(Common.arrayList.isEmpty());

        older.delete();
        newer.delete();
        // With permission but no files, the placeholder replaces the list.
        showTab(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ph_no_downloads).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvTab3).getVisibility());
    }

    @Test
    public void tapPlaysTheVideoAndTheFourthTapOnlineShowsTheAdFirst() {
        showTab(true);
        // Each of the first three taps on newer opens a viewer with ACTION_VIEW, a content URI
        // with read permission granted, and type video/mp4.
        for (int tap = 1; tap <= 3; tap++) {
            row(0).thumbnail.performClick();
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertOpens(newer, play.getData());
            assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("video/mp4", play.getType());
        }
        // On the fourth tap nothing is started at once; the viewer for older opens only after the
        // looper runs.
        row(1).thumbnail.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertOpens(older, play.getData());
    }

    @Test
    public void shareGoesToWhatsAppAfterTheAdOrSaysItIsMissing() {
        showTab(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network and WhatsApp not installed, sharing reports WhatsApp as missing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(0).share.performClick();
        assertEquals("WhatsApp not found", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Makes the package manager find a launcher activity for com.whatsapp.
        HomeFragmentTest.install(activity, "com.whatsapp");
        row(0).share.performClick();
        // Online, the chooser is not started right away but appears after idle.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("video/mp4", send.getType());
        // Row 0 is newer, so the shared stream must resolve to it.
        assertOpens(newer, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheFileTheRowAndItsSize() {
        showTab(true);
        row(1).delete.performClick();
        // Cancelling leaves both the file and the list untouched.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(older.exists());
        assertEquals(2, Common.arrayList.size());

        row(1).delete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(older.exists());
        // Confirming removes older from disk and from the adapter, so the totals drop to one video
        // of 2048 bytes.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvTab3)).getAdapter().getItemCount());
        assertEquals("Total Videos: 1", text(R.id.tvTotalVideos));
        assertEquals("Total Size: 2 KB", text(R.id.tvTotalSize));
    }

    @Test
    public void longPressSelectsRowsAndDeletesTheSelection() {
        showTab(true);
        // A long press opens the action mode with row 0 selected. While the mode is open, a plain
        // click toggles a row's selection instead of playing it.
        row(0).thumbnail.performLongClick();
        assertEquals("1 selected", downloads.mActionMode.getTitle().toString());
        row(1).thumbnail.performClick();
        assertEquals("2 selected", downloads.mActionMode.getTitle().toString());
        assertEquals(View.VISIBLE, row(1).ivCheck.getVisibility());
        row(1).thumbnail.performClick();
        row(0).thumbnail.performClick();
        // Deselecting the last selected row closes the mode and clears mActionMode.
        assertNull(downloads.mActionMode);
        assertEquals(View.GONE, row(0).ivCheck.getVisibility());

        row(0).thumbnail.performLongClick();
        row(1).thumbnail.performClick();
        // Runs the Delete item of the contextual menu with both rows selected; confirming removes
        // both files and empties the list.
        downloads.context_menu.performIdentifierAction(R.id.action_delete, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(older.exists() || newer.exists());
        assertTrue(Common.arrayList.isEmpty());
        assertNull(downloads.mActionMode);
        assertEquals("Total Videos: 0", text(R.id.tvTotalVideos));
    }
}
