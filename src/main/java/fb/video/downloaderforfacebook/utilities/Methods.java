/*
 * Static helpers: a connectivity check through the system ConnectivityManager, and a formatter
 * that renders byte counts in 1024-based units.
 */
package fb.video.downloaderforfacebook.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;

public class Methods {

    public static boolean isInternetAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        // A null active network, as when no connection exists, yields false rather than throwing.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String bytesToHuman(long size) {
        long Kb = 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // Each branch picks the largest unit the size reaches and divides by it. For example, 1536
        // becomes 1.5 KB, and 1048575 becomes 1023.999, which rounds to 1024 KB. Values below
        // 1024, including zero and negatives, print as a plain byte count.
        if (size < Kb)
            return floatForm(size) + " Byte";
        if (size >= Kb && size < Mb)
            return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb)
            return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb)
            return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb)
            return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb)
            return floatForm((double) size / Pb) + " PB";
        if (size >= Eb)
            return floatForm((double) size / Eb) + " EB";

        return "???";
    }

    public static String floatForm(double d) {
        // Keeps at most one fraction digit and drops a trailing zero, so 2.0 gives 2 and 2.34
        // gives 2.3. The decimal separator follows the default locale.
        return new DecimalFormat("#.#").format(d);
    }


}
