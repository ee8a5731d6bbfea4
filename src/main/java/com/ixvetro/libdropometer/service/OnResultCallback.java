/*
 * TaskManager registers this listener with the calculation service and calls onNewResult itself.
 * The int constants are the codes passed as the error argument, and OK is zero.
 */
package com.ixvetro.libdropometer.service;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixvetro.libdropometer.model.PhysicData;

import java.util.List;

public interface OnResultCallback {

    int TIMEOUT_ERROR = 1;
    int DIMENSION_ERROR = 2;
    int CALCULATION_ERROR = 3;
    int BORDER_ERROR = 4;
    int INTERRUPTION_ERROR = 5;
    int IMAGE_ERROR = 6;

    int OK_CAPILLARY=-1;
    int OK = 0;


    void onCalculationResult(PhysicData pd, int error, List<Point> error_profile);
    void onAnalyzeResult(Bitmap origin, int error, double value);
    void onNewResult();
    void onTaskAdded();

}
