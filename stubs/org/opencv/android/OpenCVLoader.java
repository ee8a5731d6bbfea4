// Stand-in for OpenCV's Android loader, which no host package ships: loads the OpenCV JNI library
// that the machine's OpenCV Java package names.
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /** Loads OpenCV's JNI library; false when it cannot be loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
