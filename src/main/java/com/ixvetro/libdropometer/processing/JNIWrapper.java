/*
 * Loads the otsu4 native library and one fitDrop library chosen by the BuildConfig.DROP build
 * setting, then declares the native entry points implemented there.
 */
package com.ixvetro.libdropometer.processing;

import android.graphics.Bitmap;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.libdropometer.service.IxvetroLogger;

public class JNIWrapper {
    private static final String FITDROP_LIBRARY = "fitDrop8.1";
    private static final String FITDROP_PENDANT_LIBRARY = "fitDrop8p";
    private static final String OTSU3_LIBRARY = "otsu3";
    private static final String OTSU4_LIBRARY = "otsu4";
    private static final String HALO_LIBRARY = "halo";
    private static final String FITDROP_ADSAD_LIBRARY = "fitDrop8D";

    static {
        // A load failure is only logged, so the class still initializes and a later call to a
        // native method throws UnsatisfiedLinkError.
        try {
            System.loadLibrary(OTSU4_LIBRARY);
            // PENDANT and ADSAD each pick their own library; any other DROP value falls back to
            // FITDROP_LIBRARY.
            if(BuildConfig.DROP == Config.PENDANT )
                System.loadLibrary(FITDROP_PENDANT_LIBRARY);
            else if(BuildConfig.DROP == Config.ADSAD)
                System.loadLibrary(FITDROP_ADSAD_LIBRARY);
            else
                System.loadLibrary(FITDROP_LIBRARY);
        } catch (UnsatisfiedLinkError ule) {
            IxvetroLogger.writeLine("JNIWrapper", "Could not load native library: " + ule.getMessage());
        }
    }

    /**
     * No Java body: each call goes straight to whichever loaded library exports the matching JNI
     * symbol.
     */
    public static native Bitmap otsu3(Bitmap b, int width, int height, int classes);
    public static native double[] getPhysicalData(double g, double drho, double[] xy, int cut, int pol, int full, double angle);
    public static native byte[] NV21ToRGB(int width, int height, byte[] nv21Byte);
    public static native double[] getAdsaDPhysicalData(double c, double w, double b, double cA, double cV, int puntiEsclusi);
}
