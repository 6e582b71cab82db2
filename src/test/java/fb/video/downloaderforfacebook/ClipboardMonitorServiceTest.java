/*
 * Drives ClipboardMonitorService end to end under Robolectric. It puts clips on the clipboard,
 * inspects the notification with id 1 and uses that notification's tap intent to start
 * MainActivity. Only a Facebook video link may yield the notification. The tap must fill the Home
 * link field and run the check. Text that merely mentions facebook.com must do neither.
 */
package fb.video.downloaderforfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import fb.video.downloaderforfacebook.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorServiceTest {

    @Test
    public void copiedVideoLinkNotifiesAndTheTapOpensHomeWithTheLinkChecked() {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only onCreate is called and no start command is sent, yet the later clipboard changes
        // are expected to reach the service.
        Robolectric.buildService(ClipboardMonitorService.class).create();

        clipboard.setPrimaryClip(ClipData.newPlainText("", "just text"));
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://images/1")));
        // Neither plain text without a link nor a content URI clip may post notification 1.
        assertNull(shadowOf(notifications).getNotification(1));

        // Nothing listens on port 1, so the check that the tap starts ends in its failure message.
        String link = "http://127.0.0.1:1/facebook.com/page/videos/123/";
        clipboard.setPrimaryClip(ClipData.newPlainText("", link));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Facebook video link is copied", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // AsyncTask background work now runs inline on the calling thread, so idling the main
        // looper afterwards delivers the check's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, ((EditText) activity.findViewById(R.id.etLink)).getText().toString());
        assertEquals("Unable to load video. Connect WIFI and try again!", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The extra names facebook.com but has no video path, so the Home field is left empty and
        // no toast appears.
        tap.putExtra("link", "see facebook.com videos");
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("", ((EditText) activity.findViewById(R.id.etLink)).getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
