/*
 * Lists the videos saved in one folder on external storage and lets the user play them, share them
 * to WhatsApp, or delete them, either one at a time or several at once in a multi-select action
 * mode. When the tab becomes visible and read permission is held, startSearchingVideos reuses the
 * list in Common.arrayList or runs searchVideos, which scans the folder newest first and replaces
 * that list. The shared list, the static totalSize and the footer are updated together on each
 * delete so the shown count and size stay in step. When online and Common.isPersonalUse is false,
 * an interstitial ad runs before sharing, and before playing once four taps have built up.
 */
package fb.video.downloaderforfacebook.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import fb.video.downloaderforfacebook.R;
import fb.video.downloaderforfacebook.model_adapter.AdapterDownloads;
import fb.video.downloaderforfacebook.model_adapter.Model_VideoDetails;
import fb.video.downloaderforfacebook.utilities.Common;
import fb.video.downloaderforfacebook.utilities.Methods;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class DownloadsFragment extends Fragment implements AdapterDownloads.MyInterface {

    Context context;
    ProgressBar pbDownloads;
    LinearLayout ll_ph_no_downloads;
    RecyclerView rvTab3;

    AlphaAnimation anim;

    File videosFolder;
    // Static like Common.arrayList, so a new fragment that reuses the cached list shows its size.
    static long totalSize = 0;
    Model_VideoDetails videoDetails;
    AdapterDownloads adapter;

    InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    /**
     * Thumbnail taps counted since the last play ad closed or failed to load; onAdClosed sets it
     * back to 0.
     */
    private int videoPlayedCount = 0;

    FrameLayout flDownloadsDetails;
    TextView tvTotalVideos, tvTotalSize;
    /**
     * Only tested for null to learn whether WhatsApp has a launchable activity; the share intent
     * itself is built separately.
     */
    Intent whatsAppIntent;

    /**
     * While isMultiSelect is true, thumbnail taps toggle selection instead of playing.
     * multiselect_list is replaced rather than cleared when the mode starts and ends, and the
     * adapter gets the new reference through refreshAdapter.
     */
    boolean isMultiSelect = false;
    ActionMode mActionMode;
    ArrayList<Model_VideoDetails> multiselect_list = new ArrayList<>();
    AlertDialog.Builder builder;
    AlertDialog alert;
    Menu context_menu;
    ProgressDialog dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_downloads, container, false);
        context = getActivity();

        // The request is built only when ads may be shown; both ad methods are reached only under
        // the same !Common.isPersonalUse test, so they never load a null request.
        if (!Common.isPersonalUse) {
            // Requests from the emulator and from the one listed device are marked as test
            // requests.
            adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("B066888A0B2DB03EE0D9238ECCFE6485").build();
        }

        pbDownloads = (ProgressBar) view.findViewById(R.id.pbDownloads);
        ll_ph_no_downloads = (LinearLayout) view.findViewById(R.id.ll_ph_no_downloads);
        rvTab3 = (RecyclerView) view.findViewById(R.id.rvTab3);

        // Animation
        anim = new AlphaAnimation(0.0f, 1.0f);
        // A 200 ms fade-in played on the list each time it is shown with content.
        anim.setDuration(200);


        // Fixed folder under the external storage root whose name starts with a dot; each file
        // directly inside it is treated as a downloaded video.
        videosFolder = new File(Environment.getExternalStorageDirectory() + "/.FB Video Downloader");
        flDownloadsDetails = (FrameLayout) view.findViewById(R.id.flDownloadsDetails);
        tvTotalVideos = (TextView) view.findViewById(R.id.tvTotalVideos);
        tvTotalSize = (TextView) view.findViewById(R.id.tvTotalSize);

        return view;
    }


    /**
     * Toggles the video at position in the selection and retitles the action mode, for example "3
     * selected". Removing the last selected video finishes the mode, which resets the selection
     * through onDestroyActionMode. Outside the action mode it does nothing.
     */
    public void multi_select(int position) {
        if (mActionMode != null) {
            if (multiselect_list.contains(Common.arrayList.get(position)))
                multiselect_list.remove(Common.arrayList.get(position));
            else
                multiselect_list.add(Common.arrayList.get(position));

            if (multiselect_list.size() > 0)
                mActionMode.setTitle("" + multiselect_list.size() + " selected");
            else if (mActionMode != null)
                mActionMode.finish();
            // Pushes the changed selection to the adapter so the tapped row's highlight updates.
            refreshAdapter();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The check runs each time the tab becomes visible, so a video saved while another tab was
        // shown appears here. Request code 1 ties the request to the check in
        // onRequestPermissionsResult.
        if (isVisibleToUser) {
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startSearchingVideos();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSearchingVideos();
            } else {
                // With permission denied or dismissed nothing can be listed, so the placeholder
                // replaces the spinner.
                ll_ph_no_downloads.setVisibility(View.VISIBLE);
                pbDownloads.setVisibility(View.GONE);
            }
        }
    }

    private void startSearchingVideos() {
        // The cached list is reused when the folder is missing or holds as many entries as the
        // list has items. For example, 5 entries and 5 listed videos reuse the list, while a sixth
        // file triggers a full scan.
        if (!videosFolder.exists() || videosFolder.listFiles().length == Common.arrayList.size()) {
            if (Common.arrayList.isEmpty()) {
                rvTab3.setVisibility(View.GONE);
                ll_ph_no_downloads.setVisibility(View.VISIBLE);
                pbDownloads.setVisibility(View.GONE);
            } else {
                ll_ph_no_downloads.setVisibility(View.GONE);
                rvTab3.setVisibility(View.VISIBLE);
                rvTab3.startAnimation(anim);
                flDownloadsDetails.setVisibility(View.VISIBLE);
                updateTotalVideosDetails();
                // A new adapter is bound over the shared list each time, and this fragment
                // receives its item clicks.
                adapter = new AdapterDownloads(context, Common.arrayList);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
                rvTab3.setLayoutManager(mLayoutManager);
                rvTab3.setItemAnimator(new DefaultItemAnimator());
                rvTab3.setAdapter(adapter);
                adapter.setClickListener(DownloadsFragment.this);
            }
        } else {
            // The scan fills a list of its own, which replaces the shared one when it ends.
            new searchVideos().execute();
        }
    }

    @Override
    public void onClick(View view, final int position) {
        switch (view.getId()) {
            case R.id.Thumbnail_Video:
                videoPlayedCount++;
                // Taps made in multi-select mode still advance videoPlayedCount, because it is
                // incremented before this check, and bring the ad forward.
                if (isMultiSelect) {
                    multi_select(position);
                    break;
                } else {
                    // The ad is shown from the fourth play tap on, until onAdClosed resets the
                    // counter.
                    if (videoPlayedCount >= 4 && Methods.isInternetAvailable(context) && !Common.isPersonalUse) {
                        showInterstitialAdVideo(position);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, videoUri(position));
                        intent.setDataAndType(videoUri(position), "video/mp4");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                    break;
                }


            case R.id.share:

                if (Methods.isInternetAvailable(context) && !Common.isPersonalUse) {
                    showInterstitialAd(position);
                } else {
                    // WhatsApp counts as present only if the package manager returns a launch
                    // intent for it; otherwise a toast is shown instead of sharing.
                    whatsAppIntent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                    if (whatsAppIntent != null) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        Uri streamUri = videoUri(position);
                        sharingIntent.setType("video/mp4");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
                        // Setting the package limits the chooser to WhatsApp.
                        sharingIntent.setPackage("com.whatsapp");
                        startActivity(Intent.createChooser(sharingIntent, "Share video using"));
                    } else {
                        Toast.makeText(context, "WhatsApp not found", Toast.LENGTH_SHORT).show();
                    }
                }

                break;


            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage("Are you sure you want to delete this video")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The size is subtracted before the file is deleted, since
                                // File.length returns 0 for a file that no longer exists and the
                                // total would then not shrink.
                                totalSize -= new File(Common.arrayList.get(position).getVideoPath()).length();
                                new File(Common.arrayList.get(position).getVideoPath()).delete();
                                // The row at this position is announced as removed, the shared
                                // list drops the item, and the footer is redrawn from the new
                                // count and totalSize.
                                adapter.notifyItemRemoved(position);
                                Common.arrayList.remove(position);
                                updateTotalVideosDetails();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // The buttons exist only once the dialog is shown, so they are recolored after
                // show(); before that getButton returns null.
                alert.show();
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            default:
                break;
        }
    }

    @Override
    public void onLongClick(View view, int position) {
        switch (view.getId()) {
            case R.id.Thumbnail_Video:
                // The first long press starts the mode with an empty selection; later long
                // presses, like taps made in the mode, only toggle.
                if (!isMultiSelect) {
                    multiselect_list = new ArrayList<>();
                    isMultiSelect = true;

                    if (mActionMode == null) {
                        // The action mode is started on the hosting activity, so context has to be
                        // that activity.
                        mActionMode = ((Activity) context).startActionMode(mActionModeCallback);
                    }
                }
                // The long-pressed video becomes the first selected one.
                multi_select(position);
                break;
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.video_options, menu);
            context_menu = menu;
            // Returning true lets the mode start with the video_options menu.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the system the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.action_delete:
                    builder = new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete selected video(s)")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // For each selected video: subtract its size while the file
                                    // still exists, delete it, ask the media scanner to drop it
                                    // from the gallery, then remove that same object from the
                                    // shared list.
                                    for (int i = 0; i < multiselect_list.size(); i++) {
                                        totalSize -= new File(multiselect_list.get(i).getVideoPath()).length();
                                        new File(multiselect_list.get(i).getVideoPath()).delete();

                                        //To refresh media gallery
                                        MediaScannerConnection.scanFile(context, new String[]{multiselect_list.get(i).getVideoPath()}, null, null);

                                        Common.arrayList.remove(multiselect_list.get(i));
                                    }
                                    // Several rows may be gone at once, so the whole list is
                                    // redrawn.
                                    adapter.notifyDataSetChanged();
                                    if (mActionMode != null) {
                                        // Finishing the mode runs onDestroyActionMode, which
                                        // empties the selection.
                                        mActionMode.finish();
                                    }
                                    dialog.cancel();
                                    updateTotalVideosDetails();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alert = builder.create();
                    alert.show();
                    // Returning true marks the click as handled; any other item falls through to
                    // false.
                    return true;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by the back button, the close button or
            // finish(), so selection state is reset here and the highlights are cleared.
            mActionMode = null;
            isMultiSelect = false;
            multiselect_list = new ArrayList<>();
            refreshAdapter();
        }
    };


    /**
     * Plays the video at position after an interstitial ad. Whether the ad is shown and closed or
     * fails to load, the video is opened in onAdClosed, which also resets the play counter.
     */
    private void showInterstitialAdVideo(final int position) {
        // This form of ProgressDialog.show makes the dialog non-cancelable, so it stays up until
        // the ad loads or fails.
        dialog = ProgressDialog.show(context, "", "Loading... Please Wait", true);
        dialog.show();

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    dialog.dismiss();
                    mInterstitialAd.show();
                }
            }

            // Without an ad the video opens at once, as it does after one.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                dialog.dismiss();
                onAdClosed();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                videoPlayedCount = 0;
                Intent intent = new Intent(Intent.ACTION_VIEW, videoUri(position));
                intent.setDataAndType(videoUri(position), "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
    }

    /**
     * Follows the same flow as showInterstitialAdVideo but ends in the WhatsApp share and leaves
     * videoPlayedCount unchanged. Its loading dialog may be cancelled by the user.
     */
    private void showInterstitialAd(final int position) {
        dialog = ProgressDialog.show(context, "", "Loading... Please Wait", true);
        dialog.setCancelable(true);
        dialog.show();

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    dialog.dismiss();
                    mInterstitialAd.show();
                }
            }

            // Without an ad the share goes on at once, as it does after one.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                dialog.dismiss();
                onAdClosed();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                whatsAppIntent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                if (whatsAppIntent != null) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    Uri streamUri = videoUri(position);
                    sharingIntent.setType("video/mp4");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
                    sharingIntent.setPackage("com.whatsapp");
                    startActivity(Intent.createChooser(sharingIntent, "Share video using"));
                } else {
                    Toast.makeText(context, "WhatsApp not found", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The video at position as a content URI that the app it goes to may read. A bare path has no
     * scheme, and no app opens it.
     */
    private Uri videoUri(int position) {
        // The authority has to match the one the app's FileProvider is declared with, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                new File(Common.arrayList.get(position).getVideoPath()));
    }

    /**
     * Sorts in place with the newest lastModified first: files changed at 200 and 100 come out as
     * 200, then 100. Comparing instead of subtracting avoids squeezing a long difference into the
     * int result.
     */
    private void sortFiles(File[] filesArray) {
        Arrays.sort(filesArray, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * The count comes from the shared list and the size from the running totalSize, so both must
     * already be updated when this runs.
     */
    private void updateTotalVideosDetails() {
        tvTotalVideos.setText("Total Videos: " + Common.arrayList.size());
        tvTotalSize.setText("Total Size: " + Methods.bytesToHuman(totalSize));
    }

    /**
     * The adapter reads its selection and data through these fields. They are reassigned because
     * multiselect_list and Common.arrayList can each be replaced by a new list.
     */
    public void refreshAdapter() {
        adapter.selected_list = multiselect_list;
        adapter.videoDetails = Common.arrayList;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds its own list and totalSize off the main thread. The list becomes Common.arrayList, and
     * views are touched, only in onPreExecute and onPostExecute.
     */
    class searchVideos extends AsyncTask<String, String, String> {

        /**
         * Filled only on the worker thread and published in onPostExecute.
         */
        ArrayList<Model_VideoDetails> videos = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbDownloads.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Starts again from 0 because each file's size is added again below.
            totalSize = 0;
            File[] listFile = videosFolder.listFiles();
            if (listFile != null) {
                // Newest first, so the list opens with the latest download.
                sortFiles(listFile);
                for (int i = 0; i < listFile.length; i++) {
                    // Subfolders are skipped; only files are listed.
                    if (listFile[i].isDirectory()) {
                        continue;
                    } else {
                        // The duration comes from MediaPlayer in milliseconds. A file that can't
                        // be played gives no player, and is listed as 00:00.
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(listFile[i]));
                        int lengthInMillis = 0;
                        if (mediaPlayer != null) {
                            lengthInMillis = mediaPlayer.getDuration();
                            mediaPlayer.release();
                        }

                        // Shows minutes and seconds with whole hours taken out: 125000 ms gives 2
                        // minutes and 125 - 120 = 5 seconds, which is "02:05".
                        String duration = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(lengthInMillis) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(lengthInMillis)),
                                TimeUnit.MILLISECONDS.toSeconds(lengthInMillis) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(lengthInMillis)));

                        // The thumbnail is a small frame taken from the file by ThumbnailUtils;
                        // videoDetails is reused as a holder for each new entry.
                        videoDetails = new Model_VideoDetails(listFile[i].toString(), duration, ThumbnailUtils.createVideoThumbnail(listFile[i].toString(), MediaStore.Video.Thumbnails.MINI_KIND));
                        videos.add(videoDetails);

                        totalSize += listFile[i].length();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The new list replaces the shared one only here, on the main thread, so the views
            // never see a half-built list.
            Common.arrayList = videos;
            pbDownloads.setVisibility(View.GONE);
            if (Common.arrayList.isEmpty()) {
                rvTab3.setVisibility(View.GONE);
                ll_ph_no_downloads.setVisibility(View.VISIBLE);
                pbDownloads.setVisibility(View.GONE);
            } else {
                ll_ph_no_downloads.setVisibility(View.GONE);
                rvTab3.setVisibility(View.VISIBLE);
                rvTab3.startAnimation(anim);
                flDownloadsDetails.setVisibility(View.VISIBLE);
                updateTotalVideosDetails();
                adapter = new AdapterDownloads(context, Common.arrayList);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
                rvTab3.setLayoutManager(mLayoutManager);
                rvTab3.setItemAnimator(new DefaultItemAnimator());
                rvTab3.setAdapter(adapter);
                adapter.setClickListener(DownloadsFragment.this);
            }
        }
    }
}
