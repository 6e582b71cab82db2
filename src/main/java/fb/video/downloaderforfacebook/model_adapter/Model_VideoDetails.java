/*
 * Holds the file path, display length text and thumbnail bitmap of one downloaded video, and the
 * constructor routes each value through its setter. With no equals or hashCode, two records match
 * in lists only when they are the same object.
 */
package fb.video.downloaderforfacebook.model_adapter;

import android.graphics.Bitmap;

public class Model_VideoDetails {

    private String videoPath;
    private String videoLength;
    private Bitmap thumbnail;

    public Model_VideoDetails(String _videoPath, String _videoLength, Bitmap _thumbnail) {
        setVideoPath(_videoPath);
        setVideoLength(_videoLength);
        setThumbnail(_thumbnail);
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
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
