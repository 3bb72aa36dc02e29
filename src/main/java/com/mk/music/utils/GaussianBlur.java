package com.mk.music.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap: three box blur passes (which approach a gaussian), each horizontal then
 * vertical with running sums, on a copy of the pixels.
 */
public final class GaussianBlur {

    private static final int PASSES = 3;

    private GaussianBlur() {
    }

    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        // Always a mutable ARGB_8888 copy, even for radius < 1; sentBitmap itself is never
        // changed.
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two int arrays the size of the image, e.g. 1000 x 1000 takes 8 MB.
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pix, tmp, w, h, radius, 1, w);  // rows
            // The row pass writes tmp and the column pass writes back into pix, so every pass ends
            // with the result in pix.
            boxBlur(tmp, pix, h, w, radius, w, 1);  // columns
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs {@code lines} lines of {@code len} pixels each: pixel i of line l is at
     * {@code l * lineStep + i * step}. Edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
        // Window width, e.g. r = 2 averages 5 pixels.
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, len) * step];
                // >>> keeps alpha unsigned; >> would go negative for alpha above 127.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Written before sliding: at this point the sums cover pixels i - r through i + r.
                out[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step: pixel i + r + 1 enters and pixel i - r leaves.
                int add = in[base + clamp(i + r + 1, len) * step];
                int sub = in[base + clamp(i - r, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
