// Stand-in for code-scanner's CodeScanner (budiyev/code-scanner, served only by JitPack here).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the preview frames of its view with zxing on a decoder thread. As in the library's
 * single-scan mode, the preview stops after the first decoded code until startPreview is called
 * again; frames without a code are skipped.
 */
public class CodeScanner {
    private final CodeScannerView view;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private volatile DecodeCallback decodeCallback;
    private volatile boolean previewing;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
        view.setCodeScanner(this);
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startPreview() {
        previewing = true;
    }

    public void releaseResources() {
        previewing = false;
        // In this stub, shutting down the decoder is final: a later startPreview sets previewing,
        // but decode still drops every frame. The library instead opens the camera again on
        // startPreview after releaseResources.
        decoder.shutdownNow();
    }

    void decode(Bitmap frame) {
        if (!previewing || decoder.isShutdown()) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        decoder.execute(() -> {
            if (!previewing) {
                return;
            }
            Result result;
            try {
                result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            } catch (ReaderException notFound) {
                return;
            }
            previewing = false;
            DecodeCallback callback = decodeCallback;
            if (callback != null) {
                callback.onDecoded(result);
            }
        });
    }
}
