package com.ixvetro.dropometer.camera;

import java.util.ArrayList;

/**
 * Callbacks of {@link CameraV2}.
 */
public interface CameraCallback {

    /**
     * Limits and state of the opened camera. CameraV2 calls every method on the main thread, in
     * this order: focus and exposure, photo size, preview area, then onCameraReady.
     */
    interface CameraCharacteristicsCallBack {
        /** The lens has a fixed focus. */
        void noManualFocus();

        /** The camera has no exposure compensation. */
        void noManualExposure();

        /** Focus progress runs from 0 to max. */
        void setMaxFocus(int max);

        /** Exposure progress runs from 0 to max. */
        void setMaxExposure(int max);

        /** Capture size in sensor orientation (landscape), the same for JPEG and YUV. */
        void setPhotoSize(int width, int height);

        /** Size of the preview in view pixels, the size of getCurrentBitmap(). */
        void setMaxArea(int width, int height);

        /** The preview runs. */
        void onCameraReady();

        /** No camera, or it could not be opened or was lost. */
        void onCameraError();
    }

    interface PictureCallback {
        /**
         * A captured picture: {byte[] jpeg, false} or {byte[] nv21, true, width, height, Rect crop}.
         * Called on the camera thread.
         */
        void processImage(Object[] arg);

        /** End of a series. Called by the activity, never by CameraV2. */
        void onSequenceComplete(ArrayList<String> imageNames);

        /** The camera is set up for quick pictures. Called on the camera thread. */
        void onPrepared();
    }
}
