/*
 * Stands in for the system side of screen mirroring in Robolectric. allowed builds the permission
 * result whose binder the app turns into a media projection. The Screen shadow records the surface
 * of any VirtualDisplay as it is constructed. show then plays the compositor by drawing the
 * activity's decor view, scaled, into that surface. Calls must come in that order: the virtual
 * display has to exist before show.
 */
package com.ixvetro.dropometer.camera;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;

/**
 * Plays the system's screen capture for the mirroring test: the media projection service, whose
 * token the result of the screen-capture request carries (Robolectric's result has none, so
 * getMediaProjection gives null), and the compositor, which draws the window into the surface of
 * the virtual display made with that projection. Register Screen with @Config(shadows = ...).
 */
public final class TestScreenCapture {
    /**
     * Set only by the Screen constructor shadow, and static, so the latest virtual display wins;
     * show fails on null until one has been built.
     */
    private static volatile Surface surface;

    private TestScreenCapture() {
    }

    /** A virtual display keeps the surface the window is drawn into. */
    @Implements(VirtualDisplay.class)
    public static class Screen {
        @RealObject
        private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface target) {
            // Recorded before the real constructor runs, so the surface is known even if that
            // constructor throws.
            surface = target;
            // Runs the real VirtualDisplay constructor with the same arguments, so the object is
            // fully built apart from recording its surface.
            Shadow.invokeConstructor(VirtualDisplay.class, real, from(DisplayManagerGlobal.class, global), from(Display.class, display),
                    from(IVirtualDisplayCallback.class, token), from(Surface.class, target));
        }
    }

    /** The result of the screen-capture request the user allowed: it carries a projection's token. */
    public static Intent allowed() {
        Binder token = new Binder();
        // The projection's calls (start, stop) do nothing here
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (projection, method, args) -> method.getName().equals("asBinder") ? token : null), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** A frame of the compositor: the screen's window drawn to fill the virtual display. */
    public static void show(Activity screen) {
        View window = screen.getWindow().getDecorView();
        Canvas canvas = surface.lockHardwareCanvas();
        // Stretches each axis on its own: for example, a 1080 x 1920 window on a 540 x 960 surface
        // is scaled by 0.5 and 0.5, and differing aspect ratios distort the image.
        canvas.scale((float) canvas.getWidth() / window.getWidth(), (float) canvas.getHeight() / window.getHeight());
        window.draw(canvas);
        // Posting the canvas hands the frame to the surface's consumer, as a compositor would.
        surface.unlockCanvasAndPost(canvas);
    }
}
