/*
 * Static state shared across the process: a flag that starts false and one list of video records.
 */
package fb.video.downloaderforfacebook.utilities;

import fb.video.downloaderforfacebook.model_adapter.Model_VideoDetails;

import java.util.ArrayList;

public class Common {
    public static boolean isPersonalUse = false;
    public static ArrayList<Model_VideoDetails> arrayList = new ArrayList<>();

}
