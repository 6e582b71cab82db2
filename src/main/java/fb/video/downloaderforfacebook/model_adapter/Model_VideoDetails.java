package fb.video.downloaderforfacebook.model_adapter;

import android.graphics.Bitmap;

/**
 * Plain holder for one downloaded video. There is no equals() override, so comparisons are by
 * identity.
 */
public class Model_VideoDetails {

    private String videoPath;
    /**
     * Preformatted text that the adapter shows as is.
     */
    private String videoLength;
    /**
     * Holds a decoded Bitmap, which the adapter shows directly.
     */
    private Bitmap thumbnailUrl;

    public Model_VideoDetails(String _videoPath, String _videoLength, Bitmap _thumbnailUrl) {
        setVideoPath(_videoPath);
        setVideoLength(_videoLength);
        setThumbnailUrl(_thumbnailUrl);
    }

    public Bitmap getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(Bitmap thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
