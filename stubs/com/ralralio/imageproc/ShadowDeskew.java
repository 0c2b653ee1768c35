package com.ralralio.imageproc;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native image library libimageproc (and the C++ runtime it loads), which has no
 * build for this host: Robolectric runs Deskew's external functions here, on the bitmaps' pixels.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(Deskew.class)
public class ShadowDeskew {

    @Implementation
    protected static void __staticInitializer__() {
        // no native libraries to load
    }

    private static int luminance(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Corners of the region brighter than the image's mean, as top-left, top-right, bottom-right,
     * bottom-left; the image's own corners when no such region stands out.
     */
    @Implementation
    protected static void findCorners(Bitmap bitmap, float[] corners) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        long sum = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) sum += luminance(bitmap.getPixel(x, y));
        long mean = sum / Math.max(1, (long) w * h);
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        int[][] at = new int[4][2];
        boolean found = false;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (luminance(bitmap.getPixel(x, y)) <= mean) continue;
                found = true;
                int[] scores = {x + y, x - y, x + y, y - x};
                if (scores[0] < best[0]) { best[0] = scores[0]; at[0] = new int[]{x, y}; }
                for (int i = 1; i < 4; i++) if (scores[i] > best[i]) { best[i] = scores[i]; at[i] = new int[]{x, y}; }
            }
        }
        if (!found || mean == 0) {
            at = new int[][]{{0, 0}, {w - 1, 0}, {w - 1, h - 1}, {0, h - 1}};
        }
        for (int i = 0; i < 4; i++) {
            corners[2 * i] = at[i][0];
            corners[2 * i + 1] = at[i][1];
        }
    }

    /** 256 bins of luminance, as fractions of the pixel count. */
    @Implementation
    protected static float[] computeHistogram(Bitmap bitmap) {
        float[] histogram = new float[256];
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w * h == 0) return null;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) histogram[luminance(bitmap.getPixel(x, y))]++;
        for (int i = 0; i < 256; i++) histogram[i] /= (float) (w * h);
        return histogram;
    }

    @Implementation
    protected static void convertToGrayscale(Bitmap src, Bitmap dst) {
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int l = luminance(src.getPixel(x, y));
                dst.setPixel(x, y, Color.rgb(l, l, l));
            }
        }
    }

    /** Black where a pixel is darker than the mean of its neighbourhood (radius blur) less 8, else white. */
    @Implementation
    protected static void adaptiveThreshold(Bitmap src, double blur, Bitmap dst) {
        int w = src.getWidth(), h = src.getHeight(), r = Math.max(1, (int) blur);
        long[][] integral = new long[h + 1][w + 1];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                integral[y + 1][x + 1] = luminance(src.getPixel(x, y)) + integral[y][x + 1] + integral[y + 1][x] - integral[y][x];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - r), y0 = Math.max(0, y - r), x1 = Math.min(w, x + r + 1), y1 = Math.min(h, y + r + 1);
                long area = (long) (x1 - x0) * (y1 - y0);
                long mean = (integral[y1][x1] - integral[y0][x1] - integral[y1][x0] + integral[y0][x0]) / area;
                dst.setPixel(x, y, luminance(src.getPixel(x, y)) < mean - 8 ? Color.BLACK : Color.WHITE);
            }
        }
    }

    /** The longer of each pair of opposite sides, scaled down to fit maxWidth x maxHeight (0: no limit). */
    @Implementation
    protected static void getOutputSize(float[] corners, int width, int height, int maxWidth, int maxHeight, int[] outSize) {
        double top = Math.hypot(corners[2] - corners[0], corners[3] - corners[1]);
        double bottom = Math.hypot(corners[4] - corners[6], corners[5] - corners[7]);
        double left = Math.hypot(corners[6] - corners[0], corners[7] - corners[1]);
        double right = Math.hypot(corners[4] - corners[2], corners[5] - corners[3]);
        double w = Math.max(Math.max(top, bottom), 1), h = Math.max(Math.max(left, right), 1);
        double scale = 1;
        if (maxWidth > 0) scale = Math.min(scale, maxWidth / w);
        if (maxHeight > 0) scale = Math.min(scale, maxHeight / h);
        outSize[0] = Math.max(1, (int) Math.round(w * scale));
        outSize[1] = Math.max(1, (int) Math.round(h * scale));
    }

    /** Stretches the levels between the quo and 1 - quo quantiles of the histogram to black and white. */
    @Implementation
    protected static void filterHistogram(Bitmap bitmap, float[] histogram, double quo, Bitmap dst) {
        int low = 0, high = 255;
        float sum = 0;
        while (low < 255 && (sum += histogram[low]) <= quo) low++;
        sum = 0;
        while (high > 0 && (sum += histogram[high]) <= quo) high--;
        float range = Math.max(1, high - low);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                dst.setPixel(x, y, Color.argb(Color.alpha(c), stretch(Color.red(c), low, range),
                        stretch(Color.green(c), low, range), stretch(Color.blue(c), low, range)));
            }
        }
    }

    private static int stretch(int value, int low, float range) {
        return Math.max(0, Math.min(255, Math.round((value - low) * 255 / range)));
    }

    /**
     * Maps the quadrilateral corners (top-left, top-right, bottom-right, bottom-left) of src onto
     * the width x height dst: each dst pixel takes the src pixel the projective map sends it to.
     */
    @Implementation
    protected static void applyPerspectiveTransform(Bitmap src, float[] corners, int width, int height, Bitmap dst) {
        double[] m = squareToQuad(corners);
        int sw = src.getWidth(), sh = src.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double u = (x + 0.5) / width, v = (y + 0.5) / height;
                double d = m[6] * u + m[7] * v + 1;
                int sx = (int) Math.floor((m[0] * u + m[1] * v + m[2]) / d);
                int sy = (int) Math.floor((m[3] * u + m[4] * v + m[5]) / d);
                sx = Math.max(0, Math.min(sw - 1, sx));
                sy = Math.max(0, Math.min(sh - 1, sy));
                dst.setPixel(x, y, src.getPixel(sx, sy));
            }
        }
    }

    /** The projective map of the unit square onto the quadrilateral (Heckbert's closed form). */
    private static double[] squareToQuad(float[] c) {
        double x0 = c[0], y0 = c[1], x1 = c[2], y1 = c[3], x2 = c[4], y2 = c[5], x3 = c[6], y3 = c[7];
        double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double g = 0, h = 0;
        if (sx != 0 || sy != 0) {
            double den = dx1 * dy2 - dx2 * dy1;
            g = (sx * dy2 - dx2 * sy) / den;
            h = (dx1 * sy - sx * dy1) / den;
        }
        return new double[]{x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h};
    }
}
