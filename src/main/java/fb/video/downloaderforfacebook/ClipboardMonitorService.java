/*
 * Watches the system clipboard while the service runs and posts a notification when the copied
 * text looks like a Facebook video link. onCreate registers one listener with the ClipboardManager
 * and onDestroy removes it, so the check runs on each primary clip change in between. Tapping the
 * notification opens MainActivity with the copied text in the "link" extra.
 */
package fb.video.downloaderforfacebook;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fb.video.downloaderforfacebook.activities.MainActivity;

import java.io.File;
import java.util.Random;

public class ClipboardMonitorService extends Service {

    private static final String TAG = "ClipboardManager";
    private ClipboardManager mClipboardManager;
    private File mHistoryFile;
    private static final String FILENAME = "clipboard-history.txt";



    @Override
    public void onCreate() {
        super.onCreate();
        mHistoryFile = new File(getExternalFilesDir(null), FILENAME);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The same listener object must be passed to removePrimaryClipChangedListener in onDestroy
        // for the registration to end.
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new
            ClipboardManager.OnPrimaryClipChangedListener() {

        @Override
        public void onPrimaryClipChanged() {
            Log.d(TAG, "onPrimaryClipChanged");
            ClipData clip = mClipboardManager.getPrimaryClip();
            // Non-text clips (e.g. images) carry no text to inspect
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            // Only the first item is checked, and its text is turned into a plain String.
            String str = clip.getItemAt(0).getText().toString();

            if (str.contains("m.facebook.com/story.php") || (str.contains("facebook.com") && str.contains("videos"))) {

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
                intent.putExtra("link", str);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A random request code keeps this PendingIntent apart from earlier ones in nearly
                // every case, instead of FLAG_UPDATE_CURRENT rewriting one shared intent. The
                // fixed notification id 1 below makes each new link replace the notification
                // already shown.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The vibration pattern waits one second and then vibrates for one second, and
                // auto-cancel removes the notification once it is tapped.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(ClipboardMonitorService.this)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(contentIntent)
                                .setContentTitle("Facebook video link is copied")
                                .setContentText("Click to download video")
                                .setVibrate(new long[]{1000, 1000})
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setAutoCancel(true);
                NotificationManager mNotificationManager =
                        (NotificationManager) ClipboardMonitorService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(1, mBuilder.build());


            }
        }
    };
}
