/*
 * Converts between pixel coordinates of a bitmap and a scaled unit system whose extent is
 * dimensionX by dimensionY, for single points and for lists.
 */
package com.ixvetro.libdropometer.processing;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class Converter {
    private static final String TAG = "Converter";
    Bitmap image;
    double dimensionX;
    double dimensionY;
    double ratioX;
    double ratioY;
    double inverseRatioX;
    double inverseRatioY;


    /**
     * Leaves every ratio at 0, so conversions on this instance return zeros.
     */
    public Converter() {
    }

    public Converter(Bitmap image, double dimensionX, double dimensionY) {
        this.image = image;
        this.dimensionY = dimensionY;
        this.dimensionX = dimensionX;
        // Units per pixel: a 1000-pixel-wide image with dimensionX 5.0 gives ratioX 0.005, so
        // pixel x 200 maps to 1.0 and back to 200.
        ratioX = dimensionX / image.getWidth();
        ratioY = dimensionY / image.getHeight();
        inverseRatioX = image.getWidth() / dimensionX;
        inverseRatioY = image.getHeight() / dimensionY;
    }


    public Pair<Double, Double> changeCoordinates(Point p) {
        return new Pair<>(p.x * ratioX, p.y * ratioY);
    }

    public Point inverseChangeCoordinates(double x, double y) {
        // The int cast truncates toward zero, so 1.0039 units with an inverse ratio of 200 becomes
        // pixel 200 rather than 201.
        return new Point((int) (x * inverseRatioX), (int) (y * inverseRatioY));
    }

    public List<Pair<Double, Double>> getPointsInMM(List<Point> lp) {
        List<Pair<Double, Double>> border = new ArrayList<>();
        for (Point p : lp) {
            border.add(changeCoordinates(p));
        }
        return border;
    }

    /**
     * @param lp i punti sono x1 y1 x2 y2
     */
    public List<Point> getPointsInPixel(double[] lp) {
        List<Point> border = new ArrayList<>();
        for (int i = 0; i < lp.length; i+=2) {
            border.add(inverseChangeCoordinates(lp[i], lp[i+1]));
        }
        return border;
    }

}
