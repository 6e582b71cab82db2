/*
 * Application subclass that, once per process and before any activity is created, passes SERIF and
 * a bundled font asset path to TypefaceUtil.setDefaultFont.
 */
package fb.video.downloaderforfacebook.utilities;

import android.app.Application;

public class FBVideoDownloader extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TypefaceUtil.setDefaultFont(getApplicationContext(), "SERIF", "fonts/roboto.ttf");
    }
}
