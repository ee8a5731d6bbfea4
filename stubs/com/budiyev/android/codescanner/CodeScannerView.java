// Stand-in for code-scanner's CodeScannerView (budiyev/code-scanner, served only by JitPack here).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The preview area of the scanner. The camera is a device: whatever delivers preview frames hands
 * them to onPreviewFrame, and the scanner bound to this view decodes them.
 */
public class CodeScannerView extends FrameLayout {
    private CodeScanner scanner;

    /**
     * Unlike the library's view, this stub shows no camera preview or viewfinder; frames arrive
     * only through onPreviewFrame.
     */
    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setCodeScanner(CodeScanner scanner) {
        this.scanner = scanner;
    }

    /** One preview frame from the camera; it is dropped unless a scanner is previewing. */
    public void onPreviewFrame(Bitmap frame) {
        CodeScanner current = scanner;
        if (current != null) {
            current.decode(frame);
        }
    }
}
