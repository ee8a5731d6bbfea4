// Stand-in for code-scanner's DecodeCallback (budiyev/code-scanner, served only by JitPack here).
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

/** Called on the scanner's decoder thread with each decoded code. */
public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
