package com.mk.music.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A Picasso {@link Transformation} that leaves the bitmap as it is but works out its
 * {@link Palette}, kept for as long as the bitmap lives; {@link PaletteCallback} hands the
 * loaded bitmap and its palette to the caller.
 */
public final class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    /**
     * Weak keys drop an entry once nothing else holds the bitmap. The map is synchronized because
     * transform() runs on Picasso's worker threads while callbacks read it on the main thread.
     */
    private static final Map<Bitmap, Palette> CACHE = Collections.synchronizedMap(new WeakHashMap<Bitmap, Palette>());

    public static PaletteTransformation instance() {
        return INSTANCE;
    }

    /**
     * The palette of a bitmap this transformation has seen, worked out now if it has not.
     */
    private static Palette getPalette(Bitmap bitmap) {
        Palette palette = CACHE.get(bitmap);
        if (palette == null) {
            // Worked out synchronously on the calling thread. From PaletteCallback that is the
            // main thread whenever transform() has not seen this bitmap.
            palette = Palette.generate(bitmap);
            CACHE.put(bitmap, palette);
        }
        return palette;
    }

    private PaletteTransformation() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Only fills the cache. Returning source itself tells Picasso the bitmap is unchanged, so
        // it must not be recycled here.
        getPalette(source);
        return source;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key, so images loaded with this transformation are
        // cached apart from those loaded without it.
        return "palette";
    }

    /**
     * A Picasso {@link Callback} that, on success, takes the bitmap the ImageView now shows and
     * passes it on with its palette.
     */
    public static abstract class PaletteCallback implements Callback {

        /**
         * Weak, so a pending load does not keep the view alive.
         */
        private final WeakReference<ImageView> mImageView;

        public PaletteCallback(ImageView imageView) {
            mImageView = new WeakReference<>(imageView);
        }

        public abstract void onSuccess(Palette palette, Bitmap bitmap);

        @Override
        public void onSuccess() {
            ImageView imageView = mImageView.get();
            // The view may have been collected before the load finished; then nothing is reported.
            if (imageView == null) return;
            Drawable drawable = imageView.getDrawable();
            // Only a BitmapDrawable gives a bitmap to read; any other drawable is skipped and
            // onSuccess(Palette, Bitmap) is not called.
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                onSuccess(getPalette(bitmap), bitmap);
            }
        }
    }
}
