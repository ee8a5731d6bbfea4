/*
 * Contract for drop edge detectors. A caller initializes a detector with an image, a working row
 * and seed columns, then reads the calibration distance, the platform angle, the traced borders
 * and a live profile, and checks whether a capillary is present.
 */
package com.ixvetro.libdropometer.edgeDetection;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.List;

public interface iEdgeDetection {
    void initialize(int leftInitialPoint, int rightInitialPoint, int line, int lineL, int lineR, Bitmap
            image, boolean bigger90, boolean autoContactPoint);
    double getCalibrateDist();
    float getPlatformAngle();
    List<Point> getRealTimeProfile(Point pos, int color);
    List<List<Point>> getBorders();
    boolean hasCapillary();
    @Deprecated
    List<List<Point>> getTouchedBorder(int x, int y, List<List<Point>> borders);
}
