/*
 * Picasso transformation that scales an image to the size of a mask bitmap and then erases the
 * image wherever the mask is opaque, using DST_OUT. Instances are cached in a static map keyed by
 * resource id, so each mask is decoded once.
 */
package ru.lanneria.radio.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.squareup.picasso.Transformation;

import java.util.HashMap;

public class StationLogoTransformation implements Transformation {
    private final Bitmap mask;
    private final String cacheKey;

    private static final HashMap<Integer, StationLogoTransformation> instances = new HashMap<>();

    private StationLogoTransformation(Resources resources, int resourceId) {
        // The key includes the mask's resource name, so Picasso caches images made with different
        // masks separately.
        cacheKey = "StationLogoTransformation_" + resources.getResourceName(resourceId);
        mask = BitmapFactory.decodeResource(resources, resourceId);
        mask.setHasAlpha(true);
    }

    public static StationLogoTransformation getInstance(Resources resources, int resourceId) {
        StationLogoTransformation instance;
        if (instances.containsKey(resourceId)) {
            instance = instances.get(resourceId);
        } else {
            instance = new StationLogoTransformation(resources, resourceId);
            instances.put(resourceId, instance);
        }
        return instance;
    }

    @Override public String key() {
        return cacheKey;
    }

    @Override public Bitmap transform(Bitmap source) {
        // Scaling is stretched to the mask's exact size, without keeping the aspect ratio, so the
        // mask lines up pixel for pixel.
        Bitmap result = Bitmap.createScaledBitmap(source, mask.getWidth(), mask.getHeight(), false);
        // createScaledBitmap can return the source itself when it is already the target size. A
        // mutable ARGB_8888 copy is then needed to draw on and to survive recycling of the source.
        if (result == source) {
            result = source.copy(Bitmap.Config.ARGB_8888, true);
        }

        result.setHasAlpha(true);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        canvas.drawBitmap(mask, 0, 0, paint);

        // Picasso expects a transformation to recycle its input when it returns a different
        // bitmap.
        source.recycle();

        return result;
    }
}
