/*
 * Two Robolectric shadows for the camera screen's tests. SharedContext lets RenderScript.create
 * find and reuse the context it made earlier, by filling in the three fields it compares.
 * PixelAllocation gives each allocation's shadow one byte array as its storage. createFromBitmap
 * seeds it from the bitmap, copyFrom stores bytes or pixels, and copyTo writes them back, so what
 * one copy puts in comes out of the next.
 */
package com.ixvetro.dropometer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.nio.ByteBuffer;

/**
 * RenderScript as a device runs it, where the camera screen's tests need it (register both with
 * @Config(shadows = ...)): one context per process, which Robolectric's RenderScript does not give
 * because its contexts lack the type, flags and SDK version RenderScript.create matches them by;
 * and allocations that keep the pixels and bytes copied into them, so that ScriptC_rotate (plain
 * Java over copyTo and copyFrom) really rotates. Kernels of the intrinsics stay no-ops.
 */
public final class HostRenderScript {

    private HostRenderScript() {
    }

    @Implements(RenderScript.class)
    public static class SharedContext extends ShadowRenderScript {
        @Implementation
        protected static RenderScript internalCreate(Context context, int sdkVersion, RenderScript.ContextType type, int flags) {
            // The stock shadow makes the context; only the fields that create compares are then
            // set from the arguments.
            RenderScript rs = ShadowRenderScript.internalCreate(context, sdkVersion, type, flags);
            ReflectionHelpers.setField(rs, "mContextType", type);
            ReflectionHelpers.setField(rs, "mContextFlags", flags);
            ReflectionHelpers.setField(rs, "mContextSdkVersion", sdkVersion);
            return rs;
        }
    }

    @Implements(Allocation.class)
    public static class PixelAllocation {
        /**
         * Null until the first copyFrom; until then both copyTo methods leave their target
         * untouched.
         */
        private byte[] data;

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
            // The reflector's @Direct call runs the real createFromBitmap instead of re-entering
            // this shadow, which would recurse.
            Allocation allocation = reflector(Creator.class).createFromBitmap(rs, b, mips, usage);
            // Goes through the shadowed copyFrom(Bitmap), so a new allocation already holds the
            // bitmap's pixels.
            allocation.copyFrom(b);
            return allocation;
        }

        @Implementation
        protected void copyFrom(byte[] d) {
            // A copy, so later writes to the caller's array do not change the stored data.
            data = d.clone();
        }

        @Implementation
        protected void copyTo(byte[] d) {
            // Copies the shorter of the two lengths: 10 stored bytes fill all of a 4-byte array,
            // and only the first 10 of a 16-byte one.
            if (data != null)
                System.arraycopy(data, 0, d, 0, Math.min(data.length, d.length));
        }

        @Implementation
        protected void copyFrom(Bitmap b) {
            ByteBuffer pixels = ByteBuffer.allocate(b.getByteCount());
            b.copyPixelsToBuffer(pixels);
            data = pixels.array();
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            if (data != null)
                b.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        }

        @ForType(Allocation.class)
        interface Creator {
            @Static
            @Direct
            Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
        }
    }
}
