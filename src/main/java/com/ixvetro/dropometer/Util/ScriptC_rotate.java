package com.ixvetro.dropometer.Util;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import java.util.function.IntBinaryOperator;

/**
 * The rotate script of ImageDecoder as a plain class: no RenderScript compiler runs in this build.
 * Each kernel walks its output allocation and takes every pixel from inImage (inWidth x inHeight),
 * copying the pixels out of the allocations, moving them and copying them back in.
 */
public class ScriptC_rotate {
    private int inWidth;
    private int inHeight;
    private Allocation inImage;

    public ScriptC_rotate(RenderScript rs) {
    }

    public void set_inWidth(int v) {
        inWidth = v;
    }

    public void set_inHeight(int v) {
        inHeight = v;
    }

    public void set_inImage(Allocation v) {
        inImage = v;
    }

    /** out(x, y) = in(y, inHeight - 1 - x) */
    public void forEach_rotate_90_clockwise(Allocation ain, Allocation aout) {
        forEach(aout, (x, y) -> (inHeight - 1 - x) * inWidth + y);
    }

    /** out(x, y) = in(inWidth - 1 - y, x) */
    public void forEach_rotate_270_clockwise(Allocation ain, Allocation aout) {
        forEach(aout, (x, y) -> x * inWidth + inWidth - 1 - y);
    }

    /** out(x, y) = in(x, inHeight - 1 - y) */
    public void forEach_flip_vertically(Allocation ain, Allocation aout) {
        forEach(aout, (x, y) -> (inHeight - 1 - y) * inWidth + x);
    }

    /** As a generated script's destroy: this plain class holds no native object, so it lets go of its input. */
    public void destroy() {
        inImage = null;
    }

    private void forEach(Allocation aout, IntBinaryOperator source) {
        int pixel = inImage.getElement().getBytesSize();
        byte[] in = new byte[inWidth * inHeight * pixel];
        inImage.copyTo(in);
        Type type = aout.getType();
        int width = type.getX();
        int height = type.getY();
        byte[] out = new byte[width * height * pixel];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int from = source.applyAsInt(x, y);
                if (from >= 0 && from < inWidth * inHeight) {
                    System.arraycopy(in, from * pixel, out, (y * width + x) * pixel, pixel);
                }
            }
        }
        aout.copyFrom(out);
    }
}
