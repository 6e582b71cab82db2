/*
 * Pins the output of Methods.bytesToHuman and the persistence of the SharedPreference singleton.
 */
package fb.video.downloaderforfacebook.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void bytesToHumanUsesBinaryUnitsWithOneDecimal() {
        // Values below 1024, negatives included, stay in bytes.
        assertEquals("-5 Byte", Methods.bytesToHuman(-5));
        assertEquals("1023 Byte", Methods.bytesToHuman(1023));
        assertEquals("1 KB", Methods.bytesToHuman(1024));
        // 1536 / 1024 = 1.5; whole values such as 1024 print without a decimal.
        assertEquals("1.5 KB", Methods.bytesToHuman(1536));
        assertEquals("1 MB", Methods.bytesToHuman(1L << 20));
        // 5 << 29 bytes is 5 × 512 MiB, which is 2.5 GiB.
        assertEquals("2.5 GB", Methods.bytesToHuman(5L << 29));
        assertEquals("1 TB", Methods.bytesToHuman(1L << 40));
        assertEquals("1 PB", Methods.bytesToHuman(1L << 50));
        // Long.MAX_VALUE is just under 2^63 bytes, which is 8 EiB, and it rounds to 8 EB.
        assertEquals("8 EB", Methods.bytesToHuman(Long.MAX_VALUE));
    }

    @Test
    public void sharedPreferenceKeepsCountAndRatingStatus() {
        Context app = RuntimeEnvironment.getApplication();
        // getInstance returns the same object for the same context, and a fresh store starts with
        // count 1 and rating status false.
        SharedPreference preference = SharedPreference.getInstance(app);
        assertSame(preference, SharedPreference.getInstance(app));
        assertEquals(1, preference.getCount());
        assertFalse(preference.getRatingStatus());

        preference.setCount(4);
        preference.setRatingStatus(true);
        assertEquals(4, SharedPreference.getInstance(app).getCount());
        assertTrue(SharedPreference.getInstance(app).getRatingStatus());
        // The count lives in the private preferences file SharedPreference under the key Count.
        assertEquals(4, app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).getInt("Count", 0));
    }
}
