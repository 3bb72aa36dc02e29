// Stand-in for the support library's Palette (palette-v7, not served here): the colours picked
// from a bitmap, handed on to androidx.palette's Palette.
package android.support.v7.graphics;

import android.graphics.Bitmap;

public final class Palette {
    private final androidx.palette.graphics.Palette mPalette;

    private Palette(androidx.palette.graphics.Palette palette) {
        mPalette = palette;
    }

    public static Palette generate(Bitmap bitmap) {
        return new Palette(androidx.palette.graphics.Palette.from(bitmap).generate());
    }

    public int getVibrantColor(int defaultColor) {
        return mPalette.getVibrantColor(defaultColor);
    }

    public int getLightVibrantColor(int defaultColor) {
        return mPalette.getLightVibrantColor(defaultColor);
    }
}
