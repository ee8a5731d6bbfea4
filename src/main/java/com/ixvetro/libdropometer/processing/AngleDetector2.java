package com.ixvetro.libdropometer.processing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Estimates the tilt of a dark line: fits a straight line through the first dark pixel in ten
 * columns near the left edge, then checks that the line still meets dark pixels near the right
 * edge.
 */
public class AngleDetector2 {
    Bitmap image;
    private static final int THRESHOLD = 60;
    private final int N_POINTS = 10;
    private final int INITIAL = 15;
    private final int MAX_MISSED = 4;
    private final String TAG = "AngleDectector2";


    public AngleDetector2(Bitmap image) {
        this.image = image;
    }

    public double getAngle() {
        double[][] possibleLineData = new double[N_POINTS][2]; //x y
        int[] xPoints = new int[N_POINTS];

        if (image == null || image.isRecycled()) {
            IxvetroLogger.writeLine(TAG, "Slope after correction: " + -1);
            return -1;
        }

        // Generate N_POINTS x positions starting at INITIAL, spaced by 1% of the width
        int width = image.getWidth();
        // Integer division: width 1000 gives step 10 and columns 15, 25, ..., 105. A width under
        // 100 gives step 0, so all ten samples fall in column 15.
        int step = width / 100;

        for (int i = 0; i < N_POINTS; i++) {
            xPoints[i] = INITIAL + i * step;
        }

        int previousY = 0;
        int index = 0;
        for (int x : xPoints) {
            // Each hit seeds the next column's search. A miss returns -1, so the next column
            // starts again from row INITIAL.
            previousY = findColorPoint(x, previousY);
            if (previousY != -1) {
                possibleLineData[index][0] = x;
                possibleLineData[index][1] = previousY;
                index++;
            }
        }

        // Not enough points to be reliable
        if (index < N_POINTS) {
            // One missed column rejects the whole fit. -1 works as a marker because every real
            // first x is at least INITIAL.
            possibleLineData[0][0] = -1;
        }

        // Let's check if the line is correct
        return checkLine(possibleLineData);
    }


    /*
     * Find the first dark pixel in column x, starting 15 pixels above previousY
     * (or at INITIAL when previousY is out of range).
     * If the point is not found return -1
     */

    private int findColorPoint(int x, int previousY) {
        int startY = INITIAL;
        boolean found = false;
        int i;
        int res = -1;

        // Starting 15 rows above the last hit lets the line rise by up to 15 rows between samples.
        if (previousY > INITIAL && previousY < image.getHeight())
            startY = previousY - 15;

        for (i = startY; i < image.getHeight() && !found; i++) {
            if (isBlackEnough(image.getPixel(x, i))) {
                found = true;
                res = i;
            }
        }

        return res;
    }

    /*
     * This logic is ok because the picture is grayscale and the red is redundant
     */
    private boolean isBlackEnough(int color) {
        return Color.red(color) < THRESHOLD;
    }


    /*
     * This method:
     * 1) fit the points with a straight line
     * 2) verify the straight line intersection with the solution
     * 3) compute the angle
     */
    private double checkLine(double[][] possibleLineData) {
        double res = -1;

        // A missed column gives -1, as a rejected line does below.
        if (possibleLineData[0][0] == -1) {
            IxvetroLogger.writeLine(TAG, "Slope after correction: " + res);
            return res;
        }

        SimpleRegression simpleRegression = new SimpleRegression();
        simpleRegression.addData(possibleLineData);
        int missed = 0;
        int width = image.getWidth();
        // Division runs first: width 1050 gives 10 * 2 = 20, so probes sit at x = 1035, 1015, 995
        // and onwards to the left.
        int step = width / 100 * 2;
        Point p;
        int x;
        int y;

        // Stops at the fourth miss. Fewer than four misses in ten probes accepts the line.
        for (int i = 0; i < N_POINTS && missed < MAX_MISSED; i++) {
            x = image.getWidth() - i * step - 15;
            y = (int) simpleRegression.predict(x);
            p = isInPredictionRange(x, y);
            if (p.x == -1)
                missed++;
        }

        if (missed < MAX_MISSED) {
            // A slope of 0.2 goes through toDegrees to about 11.46, then drops 5 percent to about
            // 10.89.
            res = Math.toDegrees(Math.abs(simpleRegression.getSlope()));
            res -= res * 0.05;
        }
        IxvetroLogger.writeLine(TAG, "Slope after correction: " + res);

        return res;
    }

    /*
     * Verify that within 30 pixels above or below (x,y) there is a black pixel
     */

    private Point isInPredictionRange(int x, int y) {
        if (y > image.getHeight())
            y = image.getHeight() - 15;

        // Tests row y + i before y - i for growing i, so the nearest dark pixel within 29 rows
        // wins and ties go to the lower row.
        for (int i = 0; i < 30; i++) {
            if (y + i >= 0 && y + i < image.getHeight() && isBlackEnough(image.getPixel(x, y + i)))
                return new Point(x, y + i);
            if (y - i > 0 && isBlackEnough(image.getPixel(x, y - i)))
                return new Point(x, y - i);
        }
        return new Point(-1, -1);
    }

}
