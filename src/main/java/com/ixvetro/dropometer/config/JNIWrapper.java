package com.ixvetro.dropometer.config;

import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * A load failure is only logged. A later call to validate then throws UnsatisfiedLinkError.
 */
public class JNIWrapper {
    static {
        try {
            // initialize the native library so that the function can actually work
            System.loadLibrary("decoder");
        } catch (UnsatisfiedLinkError ule) {
            IxvetroLogger.writeLine("JNIWrapper", "Could not load native library: " + ule.getMessage());
        }
    }

    public native static int validate(byte[] mapData, double baudRate, byte[] license, String key, int keysize);

}
