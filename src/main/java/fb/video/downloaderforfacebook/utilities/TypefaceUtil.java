package fb.video.downloaderforfacebook.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    /**
     * Puts the typeface made from the asset in place of Typeface's static field of that name (for
     * example "SERIF"), so every view that asks for that default font gets the asset instead.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("TypefaceUtil", "Can not set default font " + staticTypefaceFieldName, e);
        }
    }
}
