/*
 * Exercises the Home tab against a local HttpServer that serves pages shaped like Facebook's.
 * serve registers a page under a path containing facebook.com and returns its full URL. check
 * types a link and presses the check button. The tests then read the fragment's downloadUrl and
 * fileName and the VideoView's URI. Network state is set through the ConnectivityManager shadow:
 * connectWifi marks a Wi‑Fi connection, while the mobile-data extractor is built and fed through
 * onPostExecute directly. install makes an app look installed for launch lookups.
 */
package fb.video.downloaderforfacebook.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import fb.video.downloaderforfacebook.R;
import fb.video.downloaderforfacebook.activities.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The script holds both sd_src_no_ratelimit and hd_src_no_ratelimit, and the tests expect the
     * SD address to be picked even though HD is present.
     */
    static final String WEB_PAGE = "<html><body><script>var v = {sd_src_no_ratelimit:\"http://127.0.0.1/sd.mp4\","
            + "hd_src_no_ratelimit:\"http://127.0.0.1/hd.mp4\",aspect_ratio:1};</script></body></html>";
    /**
     * The same page with the HD value set to null, so extraction must still succeed without it.
     */
    static final String SD_ONLY_PAGE = WEB_PAGE.replace("\"http://127.0.0.1/hd.mp4\"", "null");

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HomeFragment home;
    private EditText etLink;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which serve reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The extractors' background work runs at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        home = (HomeFragment) ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(0);
        etLink = activity.findViewById(R.id.etLink);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each served path embeds facebook.com, so the link passes the fragment's Facebook checks
     * while still pointing at 127.0.0.1. createContext throws IllegalArgumentException on a path
     * already registered, so each path is served once per server.
     */
    private String serve(String path, String html) {
        server.createContext(path, exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Idles the main looper so toasts and posted results of the click are in place before
     * asserting.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void check(String link) {
        etLink.setText(link);
        click(R.id.llCheckurl);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void connectWifi() {
        // Registers a connected TYPE_WIFI network info with the connectivity shadow.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Adds a launcher activity for packageName to the shadow package manager, so a launch-intent
     * lookup for that package succeeds as if the app were installed.
     */
    static void install(Context context, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
    }

    private String videoUri() {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString();
    }

    @Test
    public void pasteFillsTheLinkAndClearEmptiesIt() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "some text"));
        click(R.id.ivPaste);
        assertEquals("some text", etLink.getText().toString());
        // An intent clip has no text, so pasting it keeps the previous link.
        clipboard.setPrimaryClip(ClipData.newIntent("", new Intent()));
        click(R.id.ivPaste);
        assertEquals("some text", etLink.getText().toString());
        click(R.id.ivDelete);
        assertEquals("", etLink.getText().toString());
    }

    @Test
    public void desktopVideoLinkOnWifiPreviewsTheSdAddress() {
        connectWifi();
        check(serve("/facebook.com/page/videos/123/", WEB_PAGE));
        // SD is chosen, and fileName is the number after videos/ followed by .mp4.
        assertEquals("http://127.0.0.1/sd.mp4", home.downloadUrl);
        assertEquals("123.mp4", home.fileName);
        assertEquals("http://127.0.0.1/sd.mp4", videoUri());
        check(serve("/facebook.com/page/videos/789/", SD_ONLY_PAGE));
        assertEquals("789.mp4", home.fileName);

        // A page without the video keys ends in the Wi‑Fi failure toast and hides the progress bar
        // again.
        check(serve("/facebook.com/page/videos/456/", "<html><body>private video</body></html>"));
        assertEquals("Unable to load video. Connect WIFI and try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void storyLinkOnWifiReadsTheDataStoreOfTheWidePic() {
        connectWifi();
        // The query story_fbid=555&id=222 follows the served path. The data-store JSON on the div
        // inside widePic supplies src as downloadUrl and videoID for the file name.
        check(serve("/m.facebook.com/story.php", "<div class=\"widePic\"><div data-store='"
                + "{\"src\":\"http://127.0.0.1/m.mp4\",\"videoID\":\"555\"}'></div></div>") + "?story_fbid=555&id=222");
        assertEquals("http://127.0.0.1/m.mp4", home.downloadUrl);
        assertEquals("555.mp4", home.fileName);
        assertEquals("http://127.0.0.1/m.mp4", videoUri());
    }

    @Test
    public void storyLinkOnWifiWithoutVideoDataFails() {
        connectWifi();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /none has no widePic and /bad has cut-off JSON; both give the retry toast and leave
        // downloadUrl empty.
        serve("/none/m.facebook.com/story.php", "<div class=\"narrowPic\"><div></div></div>");
        serve("/bad/m.facebook.com/story.php", "<div class=\"widePic\"><div data-store='{\"src\":1'></div></div>");
        for (String page : new String[]{"/none", "/bad"}) {
            ShadowToast.reset();
            check(base + page + "/m.facebook.com/story.php?story_fbid=1&id=2");
            assertEquals("Unable to load video. Please try again!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", home.downloadUrl);
    }

    @Test
    public void storyLinkOnMobileDataIsRewrittenToTheDesktopPage() {
        etLink.setText("https://m.facebook.com/story.php?story_fbid=111&id=222");
        HomeFragment.FbExtractorMobileData task = home.new FbExtractorMobileData();
        assertEquals("https://www.facebook.com/222/videos/111/", task.videoUrl);

        task.onPostExecute(WEB_PAGE);
        assertEquals("http://127.0.0.1/sd.mp4", home.downloadUrl);
        assertEquals("111.mp4", home.fileName);
        // Parameter order and extra parameters do not matter: id=222 with story_fbid=333 gives
        // /222/videos/333/.
        etLink.setText("https://m.facebook.com/story.php?id=222&story_fbid=333&refid=8");
        task = home.new FbExtractorMobileData();
        assertEquals("https://www.facebook.com/222/videos/333/", task.videoUrl);
        task.onPostExecute(SD_ONLY_PAGE);
        assertEquals("333.mp4", home.fileName);

        // A null page gives the Wi‑Fi failure toast.
        home.new FbExtractorMobileData().onPostExecute(null);
        assertEquals("Unable to load video. Connect WIFI and try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mistakesAreReported() {
        // Pressing download before a successful check asks for a link.
        click(R.id.llDownload);
        assertEquals("Please enter video link and check it", ShadowToast.getTextOfLatestToast());

        check("facebook.com/page/videos/1");
        assertEquals("Please enter valid facebook video link", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        check("https://www.facebook.com/page/videos/1/");
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksForStorageThenQueuesTheVideoInTheFolder() {
        // No Wi‑Fi is set here, and the check still succeeds against the local page.
        check(serve("/facebook.com/page/videos/123/", WEB_PAGE));
        click(R.id.llDownload);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing is queued until WRITE_EXTERNAL_STORAGE is granted.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant is recorded in the shadow application and then reported through the result
        // callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://127.0.0.1/sd.mp4", shadowOf(request).getUri().toString());
        assertEquals("123.mp4", shadowOf(request).getTitle());
        // The video is saved as <name>.mp4 inside the .FB Video Downloader folder of external
        // storage, the folder the Downloads tab lists.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/.FB Video Downloader/123.mp4"));
        // The interstitial was loaded, shown and closed.
        assertTrue(home.mInterstitialAd != null && !home.mInterstitialAd.isLoaded());
    }

    @Test
    public void previewTogglesBetweenPlayAndPause() {
        check(serve("/facebook.com/page/videos/123/", WEB_PAGE));
        View ivPlay = activity.findViewById(R.id.ivPlay);
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));

        // The first tap on the frame pauses, so the checked preview is already playing.
        click(R.id.flVideo);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, ivPlay.getVisibility());
        click(R.id.ivPlay);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.INVISIBLE, ivPlay.getVisibility());
        click(R.id.ivPlay);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        click(R.id.flVideo);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void openFacebookUsesTheAppOrElseTheBrowser() {
        click(R.id.llOpenFb);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.facebook.com", browser.getDataString());

        // Once com.facebook.katana resolves, its launch intent is started instead.
        install(activity, "com.facebook.katana");
        click(R.id.llOpenFb);
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void copiedVideoLinkSwitchesToHomeNotifiesAndChecksIt() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each copy is made while Downloads is showing. Any clip change brings Home forward, but
        // only a video link fills the field, posts notification 1 and runs the check.
        MainActivity.viewPager.setCurrentItem(1);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals("", etLink.getText().toString());
        assertNull(shadowOf(notifications).getNotification(1));

        MainActivity.viewPager.setCurrentItem(1);
        String link = serve("/facebook.com/page/videos/123/", WEB_PAGE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", link));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals(link, etLink.getText().toString());
        assertEquals("Facebook video link is copied",
                shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        assertEquals("http://127.0.0.1/sd.mp4", home.downloadUrl);

        // Once the screen is gone, its tab no longer answers the clipboard.
        notifications.cancelAll();
        controller.destroy();
        clipboard.setPrimaryClip(ClipData.newPlainText("", link));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
