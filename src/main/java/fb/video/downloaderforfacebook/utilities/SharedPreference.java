/*
 * Lazily created singleton around one private SharedPreferences file that persists an integer
 * count and a rating flag. Each setter commits at once, and each getter falls back to a default
 * when its key is absent.
 */
package fb.video.downloaderforfacebook.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    private static SharedPreference instance;

    private final String SP_Name = "SharedPreference";

    private SharedPreferences sharedPreferences;

    /**
     * Static and not stored in the preferences file, so it resets to empty whenever the process
     * restarts.
     */
    public static String trackType = "";

    private SharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(SP_Name, Context.MODE_PRIVATE);
    }

    public static SharedPreference getInstance(Context context) {
        // Only the first call's context opens the file; later calls ignore their argument.
        if (instance == null)
            instance = new SharedPreference(context);
        return instance;
    }

    public void setCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Count", count);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }

    public int getCount() {
        int count = 0;

        if (sharedPreferences != null) {
            // An absent key reads as 1, so a read before any setCount returns 1.
            count = sharedPreferences.getInt("Count", 1);
        }

        return count;
    }


    public void setRatingStatus(boolean status) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Status", status);
        editor.commit();
    }

    public boolean getRatingStatus() {
        boolean status = false;

        if (sharedPreferences != null) {
            status = sharedPreferences.getBoolean("Status", false);
        }

        return status;
    }
}
