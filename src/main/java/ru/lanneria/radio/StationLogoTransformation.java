/*
 * Shapes station logos for Picasso with a mask. The loaded bitmap is scaled to the mask's size,
 * and the mask is drawn over it in DST_OUT mode, which erases the logo wherever the mask is opaque
 * and keeps it where the mask is transparent. getInstance keeps one instance per mask resource id.
 * key() gives Picasso a cache key built from the mask's resource name.
 */
package ru.lanneria.radio;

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
    private final Bitmap placeHolder;
    private final String cacheKey;

    /**
     * Static, so each mask and its bitmaps stay in memory for the life of the process.
     */
    private static final HashMap<Integer, StationLogoTransformation> instances =
            new HashMap<>();

    private StationLogoTransformation(Resources resources, int resId) {
        this.cacheKey = "StationLogoTransformation_" + resources.getResourceName(resId);
        this.mask = BitmapFactory.decodeResource(resources, resId);
        this.mask.setHasAlpha(true);
        placeHolder = BitmapFactory.decodeResource(resources, R.drawable.bg_list_station_logo);
        placeHolder.setHasAlpha(true);
    }

    public static StationLogoTransformation getInstance(Resources resources, int maskResId) {
        final StationLogoTransformation instance;
        if (instances.containsKey(maskResId)) {
            instance = instances.get(maskResId);
        } else {
            instance = new StationLogoTransformation(resources, maskResId);
            instances.put(maskResId, instance);
        }
        return instance;
    }

    @Override
    public String key() {
        return cacheKey;
    }

    @Override
    public Bitmap transform(Bitmap sourceBitmap) {
        final Bitmap result;
        // Scale input bitmap to mask size
        if (sourceBitmap.getWidth() < mask.getWidth()) {
            sourceBitmap.recycle();
            // Only the width is compared: with a 100-pixel-wide mask, an 80-pixel logo gets the
            // shared placeholder, while a 200×150 logo is scaled to the mask's full size whatever
            // its shape.
            return placeHolder;
        }
        result = Bitmap.createScaledBitmap(sourceBitmap, mask.getWidth(), mask.getHeight(), false);
        // When sizes already match, the scaled bitmap can be the source itself. It gets recycled
        // below, so a mutable copy of it is returned instead.
        final Bitmap output = result == sourceBitmap ? sourceBitmap.copy(Bitmap.Config.ARGB_8888,
                true) : result;
        output.setHasAlpha(true);
        final Canvas canvas = new Canvas(output);
        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // The mask is drawn at the origin because the output already has the mask's size.
        canvas.drawBitmap(mask, 0F, 0F, p);
        sourceBitmap.recycle();
        return output;
    }
}
