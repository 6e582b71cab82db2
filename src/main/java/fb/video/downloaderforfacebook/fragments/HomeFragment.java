/*
 * Takes a Facebook video link from the text field, the clipboard or the fragment's arguments,
 * fetches the page on a background task, cuts a direct video address out of it, plays it in the
 * VideoView as a preview, and hands it to the system DownloadManager when the download button is
 * pressed. initializeDownloading picks one of three extractor tasks by link shape and network
 * type. Each task writes downloadUrl and fileName in onPostExecute, and the download button and
 * the permission result both read them. So a link must be checked before it can be downloaded, and
 * until one check succeeds the button only shows a toast.
 */
package fb.video.downloaderforfacebook.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import fb.video.downloaderforfacebook.R;
import fb.video.downloaderforfacebook.activities.MainActivity;
import fb.video.downloaderforfacebook.utilities.Common;
import fb.video.downloaderforfacebook.utilities.Methods;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Acts as the click listener for every button in the tab layout, dispatching on view id in
 * onClick.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    Context context;
    ImageView ivDelete, ivPaste, ivPlay;
    EditText etLink;
    LinearLayout llDownload, llOpenFb, llCheckurl;
    Intent fbIntent;
    /**
     * Set together by the extractor tasks on success: fileName is the video id plus ".mp4",
     * downloadUrl the direct stream address. Empty means no link has been checked successfully
     * yet.
     */
    String fileName = "";
    String downloadUrl = "";
    VideoView videoView;
    FrameLayout flVideo;
    ProgressBar progressBar;
    ClipboardManager clipboard;
    ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    InterstitialAd mInterstitialAd;
    AdRequest adRequest;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_home, container, false);
        // The hosting activity serves as the Context for system services, toasts, notifications
        // and the ad.
        context = getActivity();

        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Every clipboard change brings this tab to the front, even when the copied text is not a
        // video link.
        // It is removed in onDestroyView, so only the live view answers.
        clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                // The copied text goes through the same two link tests that initializeDownloading
                // applies.
                String copiedLink = clipboard.getText().toString();
                MainActivity.viewPager.setCurrentItem(0);
                if (copiedLink.contains("m.facebook.com/story.php") || (copiedLink.contains("facebook.com") && copiedLink.contains("videos"))) {
                    // Filling the field first matters, because initializeDownloading reads the
                    // link back from etLink rather than taking it as an argument.
                    etLink.setText(copiedLink);

                    Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
                    notificationIntent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A random request code with FLAG_UPDATE_CURRENT yields a PendingIntent that
                    // reopens MainActivity as its own task.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context, new Random().nextInt(),
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentIntent(contentIntent)
                                    .setContentTitle("Facebook video link is copied")
                                    .setContentText("Click to download video")
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setAutoCancel(true);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 1 makes each new copied link replace the previous notification
                    // rather than stack another one.
                    mNotificationManager.notify(1, mBuilder.build());
                    initializeDownloading();
                }
            }
        };
        clipboard.addPrimaryClipChangedListener(clipChangedListener);


        // The ad request is built only outside personal use. showInterstitialAd, which consumes
        // it, is reached only under the same condition.
        if (!Common.isPersonalUse) {
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
        }

        etLink = (EditText) view.findViewById(R.id.etLink);
        etLink.setOnClickListener(this);
        llOpenFb = (LinearLayout) view.findViewById(R.id.llOpenFb);
        llOpenFb.setOnClickListener(this);
        llCheckurl = (LinearLayout) view.findViewById(R.id.llCheckurl);
        llCheckurl.setOnClickListener(this);
        llDownload = (LinearLayout) view.findViewById(R.id.llDownload);
        llDownload.setOnClickListener(this);
        ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        ivDelete.setOnClickListener(this);
        ivPaste = (ImageView) view.findViewById(R.id.ivPaste);
        ivPaste.setOnClickListener(this);
        ivPlay = (ImageView) view.findViewById(R.id.ivPlay);
        ivPlay.setOnClickListener(this);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        // The extractor tasks leave the spinner running after starting playback, and it is hidden
        // here once the stream is ready to play.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        flVideo = (FrameLayout) view.findViewById(R.id.flVideo);
        flVideo.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // A valid link passed in the arguments is checked at once, so the preview starts without a
        // tap.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (URLUtil.isValidUrl(bundle.getString("link"))) {
                etLink.setText(bundle.getString("link"));
                initializeDownloading();
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the video toggles by the player's own state and keeps the play icon in step
            // with it.
            case R.id.flVideo:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    ivPlay.setVisibility(View.VISIBLE);
                } else {
                    videoView.start();
                    ivPlay.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.ivPlay:
                // The play icon treats its own visibility as the state: visible means paused, so a
                // tap starts playback.
                if (ivPlay.getVisibility() == View.VISIBLE) {
                    videoView.start();
                    ivPlay.setVisibility(View.INVISIBLE);
                } else {
                    videoView.pause();
                    ivPlay.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ivDelete:
                etLink.setText("");
                break;
            case R.id.ivPaste:
                // Only the first item of the primary clip is read.
                if (clipboard.hasPrimaryClip()) {
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    // A clip without text (an image, say) leaves the link as it is.
                    if (item.getText() != null) {
                        etLink.setText(item.getText().toString());
                    }
                    // Hiding the keyboard here keeps it from covering the link field after
                    // pasting.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
            case R.id.llOpenFb:
                // Opens the Facebook app if it is installed, otherwise falls back to the website
                // in a browser.
                fbIntent = context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
                if (fbIntent != null) {
                    startActivity(fbIntent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com")));
                }
                break;
            case R.id.llCheckurl:
                initializeDownloading();
                break;
            case R.id.llDownload:
                // Without a successful check, downloadUrl is still empty and only the toast
                // appears.
                if (!downloadUrl.equals("")) {
                    downloadVideo(downloadUrl, fileName);
                } else {
                    Toast.makeText(context, "Please enter video link and check it", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops the listener from writing into the views of a destroyed layout.
        clipboard.removePrimaryClipChangedListener(clipChangedListener);
    }

    /**
     * Builds a fresh interstitial on each call and shows it from onAdLoaded as soon as loading
     * finishes, so each download started outside personal use may show one ad.
     */
    private void showInterstitialAd() {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
    }

    /**
     * The parameters mirror the fields of the same names; the permission callback calls this again
     * with those fields. Without permission nothing is queued here; the request started by
     * isStoragePermissionGranted brings control back through onRequestPermissionsResult.
     */
    private void downloadVideo(String videoUrl, String fileName) {
        if (isStoragePermissionGranted()) {
            Uri uri = Uri.parse(videoUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(fileName);
            request.allowScanningByMediaScanner();
            // The system shows progress and keeps a notification after completion, and the title
            // is the file name.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is the video id plus ".mp4", so downloading the same video again
            // targets the same name. From Android 10 setDestinationInExternalPublicDir takes only
            // the standard folders, so the folder is made here and the file given by its path.
            File folder = Environment.getExternalStoragePublicDirectory("/.FB Video Downloader");
            folder.mkdirs();
            request.setDestinationUri(Uri.fromFile(new File(folder, fileName)));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once, and the DownloadManager performs the transfer outside this
            // fragment.
            manager.enqueue(request);

            if (!Common.isPersonalUse) {
                showInterstitialAd();
            }
        }
    }

    /**
     * Returns true only when writing is allowed now. On API 23 and above, a false result means a
     * request dialog has been started.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Request code 1. The result handler does not check it. Asked through the
                // fragment, so that the result comes back to onRequestPermissionsResult here.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant resumes the pending download with whatever downloadUrl and fileName hold at that
        // moment. A denial or an empty result does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadVideo(downloadUrl, fileName);
        }
    }

    /**
     * Returns one of three fixed strings. Wi-Fi is tested first, so with both Wi-Fi and mobile
     * data up the result is "wifi".
     */
    private String checkNetworkStatus(Context context) {
        String networkStatus;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfoWifi.isConnectedOrConnecting()) {
            networkStatus = "wifi";
        } else if (networkInfoMobile.isConnectedOrConnecting()) {
            networkStatus = "mobileData";
        } else {
            networkStatus = "noNetwork";
        }
        return networkStatus;
    }

    /**
     * Gate order: internet reachable, then a valid URL, then the network type, then the link
     * shape. A valid URL that matches neither link shape, or a network that is neither Wi-Fi nor
     * mobile, starts no task and shows no message.
     */
    private void initializeDownloading() {
        if (Methods.isInternetAvailable(context)) {
            if (Common.isPersonalUse) {
                Log.e("IM", etLink.getText().toString());
            }
            if (URLUtil.isValidUrl(etLink.getText().toString())) {
                if (checkNetworkStatus(context).equals("wifi")) {
                    // On Wi-Fi, a mobile story link is read from the mobile page's data-store
                    // JSON.
                    if (etLink.getText().toString().contains("m.facebook.com/story.php")) {
                        new FbExtractorMobileLink().execute();
                    } else if (etLink.getText().toString().contains("facebook.com") && etLink.getText().toString().contains("videos")) {
                        new FbExtractorWebLink().execute();
                    }
                } else if (checkNetworkStatus(context).equals("mobileData")) {
                    if (etLink.getText().toString().contains("m.facebook.com/story.php")) {
                        // On mobile data, a story link is rebuilt into a desktop video URL and
                        // scraped like a web link.
                        new FbExtractorMobileData().execute();
                    } else if (etLink.getText().toString().contains("facebook.com") && etLink.getText().toString().contains("videos")) {
                        new FbExtractorWebLink().execute();
                    }
                }
            } else {
                Toast.makeText(context, "Please enter valid facebook video link", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scrapes the desktop video page for the SD source address embedded in its script text.
     */
    class FbExtractorWebLink extends AsyncTask<String, String, String> {

        Document doc = null;
        /**
         * Field initializers run when the task is constructed on the UI thread, so the link is
         * captured at the moment the check starts. Later edits to the field do not affect a
         * running task.
         */
        String videoUrl = etLink.getText().toString();
        String videoId = videoUrl.substring(videoUrl.indexOf("/videos/") + 8).replace("/", "");
        String sdVideoUrl = "", hdVideoUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ivPlay.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The desktop browser user agent requests the desktop page, whose markup contains
                // the sd_src_no_ratelimit key. A 10-second timeout or any IOException leaves doc
                // null.
                doc = Jsoup.connect(videoUrl).timeout(10000)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .get();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // A null result makes onPostExecute take the failure branch.
            return doc != null ? doc.toString() : null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null && s.contains("sd_src_no_ratelimit")) {
                // "sd_src_no_ratelimit:\"" is 21 characters, so +21 skips the key and opening
                // quote. The cut ends at the first "\",hd", which is expected to follow the SD
                // value.
                sdVideoUrl = s.substring(s.indexOf("sd_src_no_ratelimit:\"") + 21, s.indexOf("\",hd"));
                // A video without HD has hd_src_no_ratelimit:null, and nothing to cut.
                if (s.contains("hd_src_no_ratelimit:\"")) {
                    hdVideoUrl = s.substring(s.indexOf("hd_src_no_ratelimit:\"") + 21, s.indexOf("\",aspect"));
                }

                // hdVideoUrl stays within the task; both the preview and the download use the SD
                // address.
                downloadUrl = sdVideoUrl;
                fileName = videoId + ".mp4";

                Uri myUri = Uri.parse(downloadUrl);
                videoView.setVisibility(View.VISIBLE);
                videoView.setEnabled(true);
                videoView.setVideoURI(myUri);
                // Playback starts at once, but the spinner stays visible until onPrepared hides
                // it.
                videoView.start();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "Unable to load video. Connect WIFI and try again!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the mobile story page and returns the first element matching "div.widePic div:eq(0)",
     * whose data-store attribute carries the video JSON.
     */
    class FbExtractorMobileLink extends AsyncTask<String, String, Element> {

        Document doc = null;
        Element scriptElement = null;
        String videoUrl = etLink.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ivPlay.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Element doInBackground(String... params) {

            try {
                doc = Jsoup.connect(videoUrl).timeout(10000)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .get();
                // first() yields null when nothing matches, which onPostExecute treats the same as
                // a failed fetch.
                scriptElement = doc.select("div.widePic div:eq(0)").first();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is null on an IOException or when the selector finds nothing.
            return scriptElement;
        }

        @Override
        protected void onPostExecute(final Element s) {
            super.onPostExecute(s);
            if (s != null) {
                try {
                    // An empty or missing data-store attribute, or one that lacks "src" or
                    // "videoID", throws JSONException and ends in the failure toast below.
                    JSONObject jsonObject = new JSONObject(s.attr("data-store"));
                    downloadUrl = jsonObject.getString("src");
                    // The JSON's videoID names the file, so a repeated download of the same video
                    // reuses the same name.
                    fileName = jsonObject.getString("videoID") + ".mp4";

                    Uri myUri = Uri.parse(downloadUrl);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setEnabled(true);
                    videoView.setVideoURI(myUri);
                    videoView.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, "Unable to load video. Please try again!", Toast.LENGTH_SHORT).show();
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "Unable to load video. Please try again!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used on mobile data. It turns a story.php link into the desktop video URL, then parses the
     * page the same way as FbExtractorWebLink.
     */
    class FbExtractorMobileData extends AsyncTask<String, String, String> {

        Document doc = null;
        String sdVideoUrl = "", hdVideoUrl = "";
        String appVideoUrl = etLink.getText().toString();
        /**
         * Read as query parameters, in any order: "story.php?story_fbid=111&id=222" gives "111".
         */
        String videoId = Uri.parse(appVideoUrl).getQueryParameter("story_fbid");
        /**
         * "222" in the example above.
         */
        String pageId = Uri.parse(appVideoUrl).getQueryParameter("id");
        String videoUrl = "https://www.facebook.com/" + pageId + "/videos/" + videoId + "/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ivPlay.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // As in the web-link task, the desktop user agent is needed for the page to
                // contain the sd_src_no_ratelimit key that onPostExecute searches for.
                doc = Jsoup.connect(videoUrl).timeout(10000)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .get();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return doc != null ? doc.toString() : null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null && s.contains("sd_src_no_ratelimit")) {
                // Same 21-character offset as in FbExtractorWebLink, with the cut ending at the
                // first "\",hd".
                sdVideoUrl = s.substring(s.indexOf("sd_src_no_ratelimit:\"") + 21, s.indexOf("\",hd"));
                // A video without HD has hd_src_no_ratelimit:null, and nothing to cut.
                if (s.contains("hd_src_no_ratelimit:\"")) {
                    hdVideoUrl = s.substring(s.indexOf("hd_src_no_ratelimit:\"") + 21, s.indexOf("\",aspect"));
                }

                downloadUrl = sdVideoUrl;
                // The story_fbid query value serves as the video id in the file name.
                fileName = videoId + ".mp4";

                Uri myUri = Uri.parse(downloadUrl);
                videoView.setVisibility(View.VISIBLE);
                videoView.setEnabled(true);
                videoView.setVideoURI(myUri);
                videoView.start();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                // Either the fetch failed or the page lacked the SD key; the spinner is stopped
                // here because onPrepared will never run.
                Toast.makeText(context, "Unable to load video. Connect WIFI and try again!", Toast.LENGTH_LONG).show();
            }
        }
    }

}
