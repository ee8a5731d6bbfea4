/*
 * Measures a drop outline in a Bitmap by color. initialize loads the image, the working row and
 * the two seed columns. setColors gathers candidate colors, and getCalibrateDist measures the gap
 * between colored pixels to the left and right of the seeds. nextPoint and look follow a border
 * pixel by pixel, using a CircularBuffer of recent points so the path does not step back onto
 * itself. Subclasses supply the direction masks, profile extraction, cleanup and capillary search.
 */
package com.ixvetro.libdropometer.edgeDetection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class EdgeDetection {
    /**
     * Under PENDANT, points sort by ascending y, then descending x within a row; in every other
     * mode they sort by descending y, then descending x. For example, in PENDANT mode (5,10) comes
     * before (3,10), and both come before (9,11).
     */
    public static Comparator<Point> comparator = (lhs, rhs) -> {
        int res;
        if (BuildConfig.DROP == Config.PENDANT) {
            if (lhs.y < rhs.y) {
                res = -1;
            } else if (lhs.y == rhs.y) {
                if (lhs.x > rhs.x) {
                    res = -1;
                } else if (lhs.x == rhs.x) {
                    res = 0;
                } else {
                    res = 1;
                }
            } else {
                res = 1;
            }
        } else {
            if (lhs.y > rhs.y) {
                res = -1;
            } else if (lhs.y == rhs.y) {
                if (lhs.x > rhs.x) {
                    res = -1;
                } else if (lhs.x == rhs.x) {
                    res = 0;
                } else {
                    res = 1;
                }
            } else {
                res = 1;
            }
        }

        return res;
    };
    protected static final String TAG = "Otsu tracking";
    /**
     * Maximum number of pixels that the two-argument nearestOfColor scans to each side of the
     * touched column.
     */
    static final int TOUCH_PRECISION = 150;
    /**
     * Direction codes 0 to 7 used by look and by the masks returned from getMask.
     */
    final static int LEFTUP = 0;
    final static int LEFT = 1;
    final static int LEFTDOWN = 2;
    protected final static int UP = 3;
    final static int DOWN = 4;
    final static int RIGHTUP = 5;
    final static int RIGHT = 6;
    final static int RIGHTDOWN = 7;
    /**
     * Rows above the working line where getCalibrateDist starts measuring.
     */
    private static final int CALIBRATION = 60;
    private static final int BG_COLOR = Color.WHITE;
    /**
     * nextPoint tries step sizes from 1 up to one less than this value.
     */
    private static final int MAX_ATTEMPTS = 6;
    /**
     * Distinct non-white colors sampled by setColors, in the order they were first seen.
     */
    ArrayList<Integer> colorsCandidates = new ArrayList<>();
    //Starting points of the drops on the horizontal line
    int leftInitialPoint = -1;
    int rightInitialPoint = -1;
    //Working line
    protected int line = -1;
    //Image to be processed
    protected Bitmap image = null;
    //Capillary left border point y
    protected int lineL;
    //Capillary right border point y
    protected int lineR;
    /**
     * Reset to 0 by initialize; only subclasses can change it.
     */
    float platformAngle;
    Point capillaryL;
    Point capillaryR;
    boolean autoContactPoint;
    private boolean bigger90;

    EdgeDetection() {}

    /**
     * Must run before any search, because every search method reads image and line; it also resets
     * platformAngle.
     */
    protected void initialize(int leftInitialPoint, int rightInitialPoint, int line, int lineL, int lineR, Bitmap image,
                              boolean bigger90, boolean autoContactPoint) {
        this.leftInitialPoint = leftInitialPoint;
        this.rightInitialPoint = rightInitialPoint;
        this.line = line;
        this.lineL = lineL;
        this.lineR = lineR;
        this.image = image;
        this.bigger90 = bigger90;
        this.autoContactPoint = autoContactPoint;
        this.platformAngle = 0;
    }

    /**
     * Checks if all the colors have been found
     *
     * @return True if all the color have been found
     */
    private boolean allColorsFound() {
        // PENDANT mode stops sampling after 6 colors, other modes after 10.
        int NCOLORS;
        if (BuildConfig.DROP == Config.PENDANT) {
            NCOLORS = 6;
        } else {
            NCOLORS = 10;
        }
        return colorsCandidates.size() >= NCOLORS;
    }

    /**
     * Adds a color to the list of candidates
     *
     * @param color Color to add if it is not already added
     */
    private void addNewColor(int color) {
        // White is never a candidate, and each color is kept at most once.
        if (color != BG_COLOR && !colorsCandidates.contains(color)) {
            colorsCandidates.add(color);
        }
    }

    /**
     * Collects candidate colors from the working line and from the lines
     * 50 pixels above and below it
     */
    void setColors(int x) {
        // Invalid state is logged and the method returns with the candidate list unchanged.
        if (image == null || image.isRecycled() || line < 0 || line >= image.getHeight()) {
            IxvetroLogger.writeLine(TAG, "Error on setcolor conditions");
            if (image == null) {
                IxvetroLogger.writeLine(TAG, "Image is null");
            } else if (image.isRecycled()) {
                IxvetroLogger.writeLine(TAG, "using rec");
            } else
                IxvetroLogger.writeLine(TAG, "line error: " + line);
            return;
        }

        // Scans columns left to right and stops as soon as enough colors are collected. The row 50
        // below is sampled only when it is inside the image, and the row 50 above only when line -
        // 50 is greater than 0.
        for (int i = 0; i < image.getWidth() && !allColorsFound(); i++) {
            addNewColor(image.getPixel(i, line));
            if ((line + 50) < image.getHeight())
                addNewColor(image.getPixel(i, line + 50));
            if ((line - 50) > 0)
                addNewColor(image.getPixel(i, line - 50));
        }

    }

    /**
     * Searches the working line for color, starting at column x, up to TOUCH_PRECISION pixels each
     * way; both scans include x itself. The closer hit wins, and on a tie the left hit is
     * returned; null means no match on either side.
     */
    Point nearestOfColor(int x, int color) {
        if (image.isRecycled() || line < 0 || line >= image.getHeight() || x < 0 || x > image.getWidth())
            return null;
        boolean found = false;
        Point a = null;
        Point b = null;
        for (int i = 0; ((x - i) > -1) && !found && i < TOUCH_PRECISION; i++) {
            if (((x - i) < image.getWidth()) && image.getPixel(x - i, line) == color) {
                found = true;
                a = new Point(x - i, line);
            }
        }

        found = false;

        for (int i = 0; ((x + i) < image.getWidth()) && !found && i < TOUCH_PRECISION; i++) {
            if (image.getPixel(x + i, line) == color) {
                found = true;
                b = new Point(x + i, line);
            }
        }

        if (a != null && b != null) {
            if (Math.abs(b.x - x) < Math.abs(a.x - x))
                return b;
            else
                return a;
        } else if (a != null)
            return a;
        else if (b != null)
            return b;
        return null;
    }

    /**
     * Scans row sline rightwards from x inclusive and leftwards from x - 1, fewer than limit steps
     * each way. The right hit wins only when it is strictly closer. Example: x=10 with matches at
     * 12 and 8 gives distances of 2 each, so (8, sline) is returned.
     */
    Point nearestOfColor(int x, int sline, int color, int limit) {
        if (image == null || image.isRecycled() || sline < 0 || sline >= image.getHeight()) {
            IxvetroLogger.writeLine(TAG, "Trying to get points with invalid data");
            return null;
        }

        boolean found = false;
        Point a = null;
        Point b = null;

        for (int i = 0; ((x + i) < image.getWidth()) && !found && i < limit && (x + i) > -1; i++) {
            if (x >= 0 && (image.getPixel(x + i, sline)) == color) {
                found = true;
                a = new Point(x + i, sline);
            }
        }

        found = false;

        for (int i = 1; ((x - i) > -1) && !found && i < limit && (x - i) < image.getWidth(); i++) {
            if (image.getPixel(x - i, sline) == color) {
                found = true;
                b = new Point(x - i, sline);
            }
        }

        if (a != null && b != null) {
            if (Math.abs(a.x - x) < Math.abs(b.x - x))
                return a;
            else
                return b;
        } else if (a != null)
            return a;
        else if (b != null)
            return b;
        return null;
    }

    /**
     * getMask(dir) supplies the candidate directions in priority order and the matching direction
     * to report for each one. Step sizes 1 to 5 are tried in turn, and every candidate is tried at
     * each size, so a near pixel in a low-priority direction beats a far pixel in a high-priority
     * one.
     */
    Pair<Point, Integer> nextPoint(Point lastKnownPosition, int dir, int color, CircularBuffer buf) {
        int i = 1;
        Point res = null;
        Pair<int[], int[]> masks = getMask(dir);

        int[] candidatesDirections = masks.first;
        int[] resDir = masks.second;

        int bestResDir = 0;

        while (res == null && i < MAX_ATTEMPTS) {
            int j = 0;
            while (j < candidatesDirections.length && res == null) {
                res = look(lastKnownPosition, candidatesDirections[j], color, i, buf, 0);
                j++;
            }
            if (res != null) {
                // j has already been advanced past the successful candidate, so j - 1 indexes its
                // reported direction. If nothing is found, the result is a null point with
                // direction 0.
                bestResDir = resDir[j - 1];
            }
            i++;
        }

        return new Pair<>(res, bestResDir);
    }

    /**
     * Looks for a pixel of color at distance i from lastKnownPosition in direction dir that is not
     * already in buf. A found point is added to buf, which is how repeated calls avoid revisiting
     * the same pixels. rec counts nested fallback calls and stops at 5.
     */
    protected Point look(Point lastKnownPosition, int dir, int color, int i,
                         final CircularBuffer buf, int rec) {
        Point res = null;

        // The bounds test uses i in all four directions whatever dir is, so a point within i
        // pixels of any edge returns null. Row 0 is rejected as well.
        if (lastKnownPosition == null || image.isRecycled() || color == BG_COLOR
                || (lastKnownPosition.x - i) < 0
                || (lastKnownPosition.x + i) >= image.getWidth()
                || (lastKnownPosition.y + i) >= image.getHeight()
                || (lastKnownPosition.y - i) <= 0 || rec >= 5)
            return null;

        switch (dir) {
            case LEFTUP:
                if (image.getPixel(lastKnownPosition.x - i, lastKnownPosition.y - i) == color && !buf.contains(lastKnownPosition.x - i, lastKnownPosition.y - i))
                    res = new Point(lastKnownPosition.x - i, lastKnownPosition.y - i);
                break;
            case LEFT:
                if (image.getPixel(lastKnownPosition.x - i, lastKnownPosition.y) == color && !buf.contains(lastKnownPosition.x - i, lastKnownPosition.y))
                    res = new Point(lastKnownPosition.x - i, lastKnownPosition.y);
                break;
            case LEFTDOWN:
                if (image.getPixel(lastKnownPosition.x - i, lastKnownPosition.y + i) == color && !buf.contains(lastKnownPosition.x - i, lastKnownPosition.y + i))
                    res = new Point(lastKnownPosition.x - i, lastKnownPosition.y + i);
                break;
            case UP:
                if (image.getPixel(lastKnownPosition.x, lastKnownPosition.y - i) == color && !buf.contains(lastKnownPosition.x, lastKnownPosition.y - i))
                    res = new Point(lastKnownPosition.x, lastKnownPosition.y - i);
                break;
            case DOWN:
                if (image.getPixel(lastKnownPosition.x, lastKnownPosition.y + i) == color && !buf.contains(lastKnownPosition.x, lastKnownPosition.y + i))
                    res = new Point(lastKnownPosition.x, lastKnownPosition.y + i);
                break;
            case RIGHTUP:
                if (image.getPixel(lastKnownPosition.x + i, lastKnownPosition.y - i) == color && !buf.contains(lastKnownPosition.x + i, lastKnownPosition.y - i))
                    res = new Point(lastKnownPosition.x + i, lastKnownPosition.y - i);
                break;
            case RIGHT:
                if (image.getPixel(lastKnownPosition.x + i, lastKnownPosition.y) == color && !buf.contains(lastKnownPosition.x + i, lastKnownPosition.y))
                    res = new Point(lastKnownPosition.x + i, lastKnownPosition.y);
                break;
            case RIGHTDOWN:
                if (image.getPixel(lastKnownPosition.x + i, lastKnownPosition.y + i) == color && !buf.contains(lastKnownPosition.x + i, lastKnownPosition.y + i))
                    res = new Point(lastKnownPosition.x + i, lastKnownPosition.y + i);
                break;
        }

        // A miss at step 1 gives null. For larger steps there are two fallbacks: a short row
        // search, and for diagonal directions a retry at a shorter step.
        if (res == null) {
            if (i > 1) {
                switch (dir) {
                    case LEFTUP:
                    case UP:
                    case RIGHTUP:
                        // Example: dir=LEFTUP, i=3, position (100,200) scans row 196, columns 100
                        // to 104 then 99 to 96. If that finds nothing, LEFT is tried at step 2,
                        // then LEFTDOWN.
                        res = nearestOfColor(lastKnownPosition.x, lastKnownPosition.y - i - 1, color, i + 2);
                        break;
                    case LEFTDOWN:
                    case DOWN:
                    case RIGHTDOWN:
                        res = nearestOfColor(lastKnownPosition.x, lastKnownPosition.y + i - 1, color, i + 2);
                        break;
                    case LEFT:
                    case RIGHT:
                        // Horizontal directions check the row below first and then the row above.
                        res = nearestOfColor(lastKnownPosition.x, lastKnownPosition.y + i - 1, color, i + 2);
                        if (res == null)
                            res = nearestOfColor(lastKnownPosition.x, lastKnownPosition.y - i - 1, color, i + 2);
                        break;
                }

                // A row-search hit already in the buffer is discarded so the trace cannot loop
                // back.
                if (res != null && buf.contains(res))
                    res = null;

                if (res == null) {
                    // Only diagonal directions recurse; UP, DOWN, LEFT and RIGHT end here with
                    // null.
                    switch (dir) {
                        case LEFTUP:
                            res = look(lastKnownPosition, LEFT, color, i - 1, buf, rec + 1);
                            if (res == null)
                                res = look(lastKnownPosition, LEFTDOWN, color, i - 1, buf, rec + 1);
                            break;
                        case LEFTDOWN:
                            res = look(lastKnownPosition, LEFT, color, i - 1, buf, rec + 1);
                            if (res == null)
                                res = look(lastKnownPosition, LEFTUP, color, i - 1, buf, rec + 1);
                            break;
                        case RIGHTUP:
                            res = look(lastKnownPosition, RIGHT, color, i - 1, buf, rec + 1);
                            if (res == null)
                                res = look(lastKnownPosition, RIGHTDOWN, color, i - 1, buf, rec + 1);
                            break;
                        case RIGHTDOWN:
                            res = look(lastKnownPosition, RIGHT, color, i - 1, buf, rec + 1);
                            if (res == null)
                                res = look(lastKnownPosition, RIGHTUP, color, i - 1, buf, rec + 1);
                            break;
                    }

                    if (res != null && buf.contains(res))
                        res = null;
                }
            }
        }

        // Only accepted points enter the buffer. When it is full, the oldest entry is overwritten.
        if (res != null) {
            if (image.getPixel(res.x, res.y) == BG_COLOR)
                res = null;
            else
                buf.add(res);
        }

        return res;
    }

    /**
     * Returns the modal gap in pixels between the color nearest the left seed and the color
     * nearest the right seed, plus 2. The preferred color is tried first, otherwise the widest-gap
     * candidate color is used. It returns 0 when no row yields a pair.
     */
    public double getCalibrateDist() {
        double res = 0;
        setColors(leftInitialPoint);
        HashMap<Double, Integer> repetitions = new HashMap<>();

        if (colorsCandidates.size() == 0) {
            Log.i(TAG, " No candidates: " + colorsCandidates.size());
        }

        //Predefined color
        int color = Color.parseColor("#307BFF");

        int newLine;
        // Measuring starts CALIBRATION rows above the working line, clamped to row 1.
        if (line - CALIBRATION > 0) {
            newLine = line - CALIBRATION;
        } else {
            newLine = 1;
        }

        //Try to get only the ones with the predefined color
        for (int i = 0; i < 120 && res == 0; i++) {
            Point l = nearestOfColor(leftInitialPoint, newLine, color, 100);
            Point r = nearestOfColor(rightInitialPoint, newLine, color, 100);
            if (l != null && r != null) {
                res = Math.abs(r.x - l.x);
            }
        }

        Log.i(TAG, "Candidates: " + colorsCandidates.size());
        if (res != 0) {// We got the one we wanted
            for (int i = 0; i < colorsCandidates.size(); i++) {
                if (colorsCandidates.get(i) == color) {
                    break;
                }
            }
            IxvetroLogger.writeLine(TAG, "Found color");
        } else {  // Otherwise pick the candidate color with the widest gap
            for (int i = 0; i < colorsCandidates.size(); i++) {
                Point l = nearestOfColor(leftInitialPoint, line, colorsCandidates.get(i), 100);
                Point r = nearestOfColor(rightInitialPoint, line, colorsCandidates.get(i), 100);
                if (l != null && r != null) {

                    int lp = l.x;
                    int rp = r.x;
                    // A candidate qualifies only if neither hit lies exactly on its seed column
                    // and its gap beats the best so far. The running best gap, not this color's
                    // own gap, is recorded in the histogram.
                    if (lp != leftInitialPoint && rp != rightInitialPoint && res < Math.abs(rp - lp)) {
                        res = Math.abs(rp - lp);
                        color = colorsCandidates.get(i);
                    }

                    if (!repetitions.containsKey(res)) {
                        repetitions.put(res, 1);

                    } else {

                        repetitions.put(res, repetitions.get(res) + 1);
                    }
                }
            }
        }

        //Based on the color measure the distance on each line going down from the starting line

        int lp;
        int rp;
        int counter = 0;
        int j = 0;
        int dist = 0;
        int miss = 0;
        // Walks down 60 rows from newLine, for example rows 240 to 299 when line is 300. It stops
        // early after 5 rows without a left/right pair, and each measured gap goes into both the
        // histogram and the running sum.
        while (j < 60 && miss < 5) {
            if (newLine > 0 && newLine < image.getHeight()) {
                Point l = nearestOfColor(leftInitialPoint, newLine, color, 50);
                Point r = nearestOfColor(rightInitialPoint, newLine, color, 50);

                if (l != null && r != null) {
                    lp = l.x;
                    rp = r.x;
                    res = Math.abs(rp - lp);
                    dist += Math.abs(rp - lp);
                    counter++;

                    if (!repetitions.containsKey(res)) {
                        repetitions.put(res, 1);

                    } else {

                        repetitions.put(res, repetitions.get(res) + 1);
                    }
                } else {
                    miss++;
                }


            }

            newLine += 1;
            j++;

        }

        // Most repeated distance
        Iterator<Map.Entry<Double, Integer>> it = repetitions.entrySet().iterator();
        int maxRep = 0;
        res = 0;
        while (it.hasNext()) {
            Map.Entry<Double, Integer> pair = it.next();
            if (pair.getValue() > maxRep) {
                maxRep = pair.getValue();
                res = pair.getKey();
            }
            it.remove();
        }

        // Example: gaps 40, 40 and 41 give 40 + 2 = 42. The integer mean is used only when the
        // modal gap is 0, for example a sum of 85 over 2 rows gives 42 + 2.
        if (res != 0)
            res += 2;
        else if (counter != 0) {
            res = (dist / counter) + 2;
        }

        return res;
    }

    protected abstract List<Point> getProfile(int num);

    protected abstract List<List<Point>> getProfiles();

    protected abstract Pair<Point, Point> findCapillary();

    public float getPlatformAngle() {
        return platformAngle;
    }

    public Point getCapillaryL() {
        return capillaryL;
    }

    public Point getCapillaryR() {
        return capillaryR;
    }

    protected abstract List<Point> cleanProfile(List<Point> border);

    protected abstract Pair<int[], int[]> getMask(int dir);

    /**
     * Fixed-size ring of recently visited points: 150 by default, or a given size. The tracing
     * methods use it to reject revisits.
     */
    class CircularBuffer {
        private static final int SIZE = 150;
        /**
         * Fill value written by clear; its negative coordinates never match a pixel inside the
         * image.
         */
        Point defaultPoint = new Point(-1, -1);
        Point[] buffer;
        int index;

        CircularBuffer() {
            buffer = new Point[SIZE];
            this.clear();
        }

        CircularBuffer(int size) {
            buffer = new Point[size];
            this.clear();
        }

        /**
         * Writes over the oldest slot and wraps index back to 0 at the end of the array.
         */
        void add(Point p) {
            buffer[index] = p;
            index = (index + 1) % buffer.length;
        }

        void clear() {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = defaultPoint;
                index = 0;
            }
        }

        /**
         * Linear scan of every slot, so each lookup costs time proportional to the buffer size.
         */
        boolean contains(Point p) {
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i].equals(p.x, p.y))
                    return true;
            }
            return false;
        }

        boolean contains(int x, int y) {
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i].equals(x, y))
                    return true;
            }
            return false;
        }
    }

}
