package com.jieli.jl_aimate.ui.widget;

import android.graphics.Bitmap;

/**
 * Box blur: every pixel becomes the average of the (2 * radius + 1) pixels around it, first along
 * the rows, then along the columns, done twice for a softer result.
 */
public class FastBlur {

    /**
     * Blurs the bitmap. With canReuseInBitmap the pixels are written back into sentBitmap when it
     * is mutable; otherwise into a copy.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // Each call blurs along the rows and writes the result transposed, so the second call
            // blurs the columns and turns the image back.
            blurRowsAndTranspose(pixels, temp, w, h, radius);
            blurRowsAndTranspose(temp, pixels, h, w, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * in is w x h; out receives the blurred rows as columns, so it is h x w. Pixels beyond the
     * edges repeat the edge pixel.
     */
    private static void blurRowsAndTranspose(int[] in, int[] out, int w, int h, int radius) {
        int window = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, w)];
                sumA += (p >>> 24);
                sumR += (p >> 16) & 0xff;
                sumG += (p >> 8) & 0xff;
                sumB += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((sumA / window) << 24) | ((sumR / window) << 16)
                        | ((sumG / window) << 8) | (sumB / window);
                // Slide the window one pixel to the right.
                int add = in[row + clamp(x + radius + 1, w)];
                int remove = in[row + clamp(x - radius, w)];
                sumA += (add >>> 24) - (remove >>> 24);
                sumR += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                sumG += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                sumB += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}
