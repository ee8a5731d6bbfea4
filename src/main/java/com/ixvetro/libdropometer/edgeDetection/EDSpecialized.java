/*
 * Finds the outline of a pendant drop by tracing a single-colour silhouette row by row, and
 * derives the needle contact points from that trace. initialize resets the per-image state. The
 * first call of any outline method then runs trace once, which picks the silhouette colour and
 * fills lefts/rights with the outermost x of each connected row between top and bottom.
 * findCapillary reads that trace to set capillaryL/capillaryR, getProfiles builds the two flanks
 * below those rows, and getBorders joins the flanks and filters them through cleanProfile.
 * getRealTimeProfile does not use the trace: it follows a pixel chain of a given colour near a
 * touch point.
 */
package com.ixvetro.libdropometer.edgeDetection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Pair;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Outline of a pendant drop in a posterised image (Otsu classes on a white background, the drop
 * and needle in the dark class #307BFF). The silhouette is scanned row by row from the needle
 * down: on each row the outermost silhouette pixels connected to the row above are the outline.
 * The needle contact points are the rows where the outline leaves the needle's straight walls.
 */
public class EDSpecialized extends EdgeDetection implements iEdgeDetection {
    /**
     * Colour the segmentation gives the dark class (drop and needle).
     */
    private static final int SILHOUETTE_COLOR = 0xFF307BFF;
    /**
     * Fewest outline points the calculation can fit.
     */
    private static final int MIN_POINTS = 13;
    /**
     * Rows from the top of the trace that must keep the needle's width.
     */
    private static final int MIN_NEEDLE_ROWS = 3;
    /**
     * Pixels the outline may stray from a needle wall before it counts as leaving it.
     */
    private static final int WALL_TOLERANCE = 2;
    /**
     * Consecutive rows the outline must stay off a wall to count as the drop.
     */
    private static final int SUSTAINED_ROWS = 3;
    /**
     * Widest needle candidates that are traced when the needle is searched for.
     */
    private static final int MAX_CANDIDATES = 8;
    //Compass directions in clockwise order on screen (y grows downwards)
    private static final int[] CLOCKWISE = {RIGHT, RIGHTDOWN, DOWN, LEFTDOWN, LEFT, LEFTUP, UP, RIGHTUP};
    /**
     * Neighbour offsets, indexed in the same order as CLOCKWISE: 0 is one step right, 1
     * right-down, 2 down, and so on round to 7 right-up. follow breaks ties between equally good
     * steps in favour of the lower index.
     */
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};

    /**
     * Kept from initialize, so that contactRow can accept a side that never bulges out of its
     * needle wall.
     */
    private boolean bigger90;
    //Silhouette colour, 0 when the image has none
    private int color;
    //0 not traced yet, 1 traced, -1 nothing to trace
    private int traceState;
    //First and last traced rows
    private int top;
    private int bottom;
    //Outermost silhouette x on each traced row, indexed by row
    private int[] lefts;
    /**
     * Both arrays are sized to the image height on each trace. Only rows top..bottom hold values
     * of the current trace; other rows may keep values from an earlier candidate trace.
     */
    private int[] rights;

    public EDSpecialized() {}

    @Override
    public void initialize(int leftInitialPoint, int rightInitialPoint, int line, int lineL, int lineR, Bitmap image,
                           boolean bigger90, boolean autoContactPoint) {
        super.initialize(leftInitialPoint, rightInitialPoint, line, lineL, lineR, image, bigger90, autoContactPoint);
        this.bigger90 = bigger90;
        // Resetting traceState makes the next outline call trace the new image instead of reusing
        // old rows. Clearing the contact points keeps cleanProfile from cutting the outline with
        // those of the previous image.
        this.traceState = 0;
        this.capillaryL = null;
        this.capillaryR = null;
    }

    /**
     * One list with the whole outline below the needle: from the left contact point down the left
     * flank, along the bottom and up the right flank to the right contact point. Null when the
     * image holds no drop; empty when the drop was found but not its contact points (the caller
     * then retries with bigger90, which accepts a drop that does not bulge out of the needle).
     */
    @Override
    public List<List<Point>> getBorders() {
        List<List<Point>> sides = getProfiles();
        if (sides == null) {
            return null;
        }
        List<List<Point>> res = new ArrayList<>();
        if (sides.size() < 2) {
            return res;
        }
        // The left flank runs downwards from the left contact and already holds the inner bottom
        // row. The right flank is reversed so that it runs upwards, giving one chain from the left
        // contact round the bottom to the right contact.
        List<Point> border = new ArrayList<>(sides.get(0));
        List<Point> right = new ArrayList<>(sides.get(1));
        Collections.reverse(right);
        border.addAll(right);
        // The duplicate check in cleanProfile removes the bottom point that both flanks hold when
        // the bottom row is only one pixel wide.
        border = cleanProfile(border);
        if (border.size() >= MIN_POINTS) {
            res.add(border);
        } else {
            IxvetroLogger.writeLine(TAG, "Outline too short: " + border.size());
        }
        return res;
    }

    /**
     * A sessile-type capillary (the needle still inside the drop) does not occur in a pendant
     * drop, so this is always false.
     */
    @Override
    public boolean hasCapillary() {
        return false;
    }

    /**
     * Side num of the outline, 0 left and 1 right, each from its contact point down to the bottom
     * row; the left one also holds the bottom row up to the right flank. Null if there is none.
     */
    @Override
    protected List<Point> getProfile(int num) {
        List<List<Point>> sides = getProfiles();
        if (sides == null || num < 0 || num >= sides.size()) {
            return null;
        }
        return sides.get(num);
    }

    /**
     * Both sides of the outline (see getProfile). Null if no silhouette could be traced, empty if
     * the contact points were not found.
     */
    @Override
    protected List<List<Point>> getProfiles() {
        if (!trace()) {
            return null;
        }
        List<List<Point>> res = new ArrayList<>();
        // findCapillary sets capillaryL/capillaryR as a side effect. The loops below start at
        // their rows, and cleanProfile later reads the same fields.
        if (findCapillary() == null) {
            IxvetroLogger.writeLine(TAG, "No contact points, bigger90: " + bigger90);
            return res;
        }
        int cl = capillaryL.y;
        int cr = capillaryR.y;
        // Where the flank moves more than one pixel between rows, the pixels in between on the
        // outer row are boundary pixels too; they keep the outline 8-connected.
        List<Point> left = new ArrayList<>();
        // Example of the gap filling: if lefts[y-1] is 50 and lefts[y] is 46, the flank moved
        // outwards, so x 49, 48 and 47 on row y are added before (46, y). If it moved inwards from
        // 46 to 50, x 47..49 are taken on the upper row y-1.
        for (int y = cl; y <= bottom; y++) {
            int x = lefts[y];
            if (y > cl) {
                int prev = lefts[y - 1];
                if (x < prev - 1) {
                    for (int xx = prev - 1; xx > x; xx--) {
                        addIfSilhouette(left, xx, y);
                    }
                } else if (x > prev + 1) {
                    for (int xx = prev + 1; xx < x; xx++) {
                        addIfSilhouette(left, xx, y - 1);
                    }
                }
            }
            left.add(new Point(x, y));
        }
        // The inner pixels of the bottom row go to the left list, so the flanks meet there without
        // repeating their end points.
        for (int xx = lefts[bottom] + 1; xx < rights[bottom]; xx++) {
            addIfSilhouette(left, xx, bottom);
        }
        List<Point> right = new ArrayList<>();
        // This mirrors the left loop, with outward meaning increasing x.
        for (int y = cr; y <= bottom; y++) {
            int x = rights[y];
            if (y > cr) {
                int prev = rights[y - 1];
                if (x > prev + 1) {
                    for (int xx = prev + 1; xx < x; xx++) {
                        addIfSilhouette(right, xx, y);
                    }
                } else if (x < prev - 1) {
                    for (int xx = prev - 1; xx > x; xx--) {
                        addIfSilhouette(right, xx, y - 1);
                    }
                }
            }
            right.add(new Point(x, y));
        }
        res.add(left);
        res.add(right);
        return res;
    }

    /**
     * Sets capillaryL/capillaryR to the needle contact points and returns them, or null if they
     * are not found. Without autoContactPoint the rows lineL/lineR are used when they lie in the
     * trace. Otherwise the needle walls are fitted over the top rows of constant width, and a
     * contact point is the last row before the outline leaves its wall outwards for good. With
     * bigger90 a side that never bulges out takes the last row that still lies on its wall.
     */
    @Override
    protected Pair<Point, Point> findCapillary() {
        if (!trace()) {
            return null;
        }
        int cl = -1;
        int cr = -1;
        // traceRow pulls a row above the trace down to top. A row below the trace or outside the
        // image gives -1, and then both contact points are found automatically.
        if (!autoContactPoint) {
            cl = traceRow(lineL);
            cr = traceRow(lineR);
        }
        if (cl < 0 || cr < 0) {
            // n is the number of traced rows; three or fewer cannot hold both needle rows and a
            // drop.
            int n = bottom - top + 1;
            if (n <= MIN_NEEDLE_ROWS) {
                return null;
            }
            // The needle width is the median width of up to five top rows, so one ragged row does
            // not set it. Example: widths 40, 41, 40, 52, 40 give 40, and the tolerance is max(2,
            // 40/10) = 4.
            int[] widths = new int[Math.min(5, n)];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = rights[top + i] - lefts[top + i] + 1;
            }
            int needleWidth = median(widths);
            int widthTolerance = Math.max(WALL_TOLERANCE, needleWidth / 10);
            int k = 0;
            // k counts the rows from the top whose width stays within the tolerance, and these
            // rows are the ones fitted as needle walls. With width 40 and tolerance 4, a row 45
            // wide ends the run.
            while (k < n && Math.abs(rights[top + k] - lefts[top + k] + 1 - needleWidth) <= widthTolerance) {
                k++;
            }
            // A band of constant width all the way down has no drop
            if (k < MIN_NEEDLE_ROWS || k == n) {
                // Fewer than MIN_NEEDLE_ROWS constant-width rows are too few to fit the walls.
                return null;
            }
            // Both walls are fitted over the same k rows, and contactRow then searches the whole
            // trace for where each flank leaves its wall.
            cl = contactRow(lefts, fitWall(lefts, top + k - 1), -1);
            cr = contactRow(rights, fitWall(rights, top + k - 1), 1);
            if (cl < 0 || cr < 0) {
                return null;
            }
        }
        // Each contact point takes its x from the trace on its own row, so the two points may lie
        // on different rows.
        capillaryL = new Point(lefts[cl], cl);
        capillaryR = new Point(rights[cr], cr);
        return new Pair<>(capillaryL, capillaryR);
    }

    /**
     * Drops repeated points, points on the image's edge, points above the contact row of their
     * side (the apex splits the sides) and single points that jump off the chain and back.
     */
    @Override
    protected List<Point> cleanProfile(List<Point> border) {
        List<Point> res = new ArrayList<>();
        if (border == null || image == null) {
            return res;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // apex is the first point of greatest y. Points up to it belong to the left side and later
        // ones to the right, so each side is cut at its own contact row.
        int apex = 0;
        for (int i = 0; i < border.size(); i++) {
            if (border.get(i).y > border.get(apex).y) {
                apex = i;
            }
        }
        Set<Point> seen = new HashSet<>();
        for (int i = 0; i < border.size(); i++) {
            Point p = border.get(i);
            Point capillary = i <= apex ? capillaryL : capillaryR;
            // Points on the outermost image rows and columns are dropped, as is any point above
            // its side's contact row. seen.add returns false for a point already kept, so only the
            // first copy stays.
            if (p.x <= 0 || p.y <= 0 || p.x >= width - 1 || p.y >= height - 1
                    || (capillary != null && p.y < capillary.y) || !seen.add(p)) {
                continue;
            }
            res.add(p);
        }
        int i = 1;
        while (i < res.size() - 1) {
            Point a = res.get(i - 1);
            Point p = res.get(i);
            Point b = res.get(i + 1);
            // A point is removed when its two neighbours touch each other (squared distance at
            // most 2) while the point lies more than 8 in squared distance, about 2.8 pixels, from
            // both of them. After a removal i stays put, so the new middle point is checked
            // against the same left neighbour.
            if (distance2(a, b) <= 2 && distance2(a, p) > 8 && distance2(p, b) > 8) {
                res.remove(i);
            } else {
                i++;
            }
        }
        return res;
    }

    /**
     * Moore-neighbour masks for nextPoint following the outline with the background on the
     * left of the heading (down the left flank, round the bottom, up the right flank): the
     * candidates sweep from 90° outwards over straight ahead to 90° inwards, and the direction
     * taken becomes the next heading. DOWN gives LEFT, LEFTDOWN, DOWN, RIGHTDOWN, RIGHT.
     */
    @Override
    protected Pair<int[], int[]> getMask(int dir) {
        // k is the index of dir in CLOCKWISE, and a direction not in the list gives empty masks.
        int k = -1;
        for (int i = 0; i < CLOCKWISE.length; i++) {
            if (CLOCKWISE[i] == dir) {
                k = i;
            }
        }
        if (k < 0) {
            return new Pair<>(new int[0], new int[0]);
        }
        int[] candidates = new int[5];
        for (int i = 0; i < candidates.length; i++) {
            // Index k+2 is 90° clockwise of the heading, and i steps back from there. For RIGHT
            // (index 0) the indices are 2, 1, 0, 7, 6, that is DOWN, RIGHTDOWN, RIGHT, RIGHTUP,
            // UP. Adding the array length keeps the index positive when k+2-i is negative.
            candidates[i] = CLOCKWISE[(k + 2 - i + CLOCKWISE.length) % CLOCKWISE.length];
        }
        // Both halves of the pair hold the same directions, and the clone keeps a change to one
        // array from reaching the other.
        return new Pair<>(candidates, candidates.clone());
    }

    /**
     * Follows the 8-connected chain of pixels of the given colour (white on an edge map) from the
     * one nearest to pos, within TOUCH_PRECISION, both ways, and returns it in order from one end
     * to the other. Each step keeps closest to the current heading and never turns back by more
     * than 90°. Null if no such pixel is near pos.
     */
    @Override
    public List<Point> getRealTimeProfile(Point pos, int color) {
        if (pos == null || image == null || image.isRecycled()) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The whole bitmap is copied once, so the walks read an array instead of calling getPixel
        // for every pixel.
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        Point start = nearest(pixels, width, height, pos, color);
        if (start == null) {
            return null;
        }
        boolean[] visited = new boolean[width * height];
        // start is marked before either walk, so neither walk can step back onto it.
        visited[start.y * width + start.x] = true;
        List<Point> forward = follow(pixels, width, height, color, visited, start, 0, 0);
        List<Point> res = new ArrayList<>();
        if (!forward.isEmpty()) {
            Point first = forward.get(0);
            // The second walk starts with the heading opposite to the first forward step, so it
            // can only leave start within 90° of that reverse direction. Sharing visited keeps it
            // off the forward chain. An empty forward walk means start has no free neighbour, so
            // there is nothing to walk back into.
            res.addAll(follow(pixels, width, height, color, visited, start, start.x - first.x, start.y - first.y));
            // Reversing the backward chain and then appending start and the forward chain orders
            // the result from one end to the other.
            Collections.reverse(res);
        }
        res.add(start);
        res.addAll(forward);
        return res;
    }

    /**
     * The segments that have a point within TOUCH_PRECISION of (x, y).
     */
    @Deprecated
    @Override
    public List<List<Point>> getTouchedBorder(int x, int y, List<List<Point>> borders) {
        List<List<Point>> res = new ArrayList<>();
        if (borders == null) {
            return res;
        }
        // Distances are compared squared and in long, so no square root is needed and large
        // coordinates cannot overflow an int.
        long limit = (long) TOUCH_PRECISION * TOUCH_PRECISION;
        for (List<Point> segment : borders) {
            if (segment == null) {
                continue;
            }
            for (Point p : segment) {
                if (p != null && (long) (p.x - x) * (p.x - x) + (long) (p.y - y) * (p.y - y) <= limit) {
                    // The break adds each segment at most once, even when several of its points
                    // are close.
                    res.add(segment);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Traces the silhouette once per initialize: from the seeds on the working line without
     * autoContactPoint, otherwise (or when the seeds don't hold) from the needle at the top.
     */
    private boolean trace() {
        if (traceState == 0) {
            // traceState becomes -1 before any work, so a failed trace is not retried until the
            // next initialize.
            traceState = -1;
            if (image != null && !image.isRecycled() && image.getWidth() > 2 && image.getHeight() > 2) {
                color = findSilhouetteColor();
                lefts = new int[image.getHeight()];
                rights = new int[image.getHeight()];
                // With seeds, the needle search runs only when the seeds miss the silhouette. A
                // color of 0 means no usable colour, since findSilhouetteColor returns only opaque
                // colours otherwise.
                if (color != 0 && ((!autoContactPoint && traceFromSeeds()) || traceFromNeedle())) {
                    traceState = 1;
                }
            }
            if (traceState < 0) {
                IxvetroLogger.writeLine(TAG, "No drop silhouette to trace");
            }
        }
        return traceState > 0;
    }

    /**
     * SILHOUETTE_COLOR if the image has it, otherwise the darkest opaque colour other than white
     * (another palette), or 0 if there is none.
     */
    private int findSilhouetteColor() {
        int width = image.getWidth();
        int[] row = new int[width];
        int darkest = 0;
        int darkestLuminance = Integer.MAX_VALUE;
        for (int y = 0; y < image.getHeight(); y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int p : row) {
                // An exact match ends the scan at once; without one, every pixel of the image is
                // examined.
                if (p == SILHOUETTE_COLOR) {
                    return p;
                }
                if (p != Color.WHITE && Color.alpha(p) == 255) {
                    // Luminance uses the 0.299/0.587/0.114 weights scaled by 1000 to stay in int.
                    // Only opaque non-white pixels count, so transparent pixels and the white
                    // background are never chosen.
                    int luminance = 299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p);
                    if (luminance < darkestLuminance) {
                        darkestLuminance = luminance;
                        darkest = p;
                    }
                }
            }
        }
        return darkest;
    }

    /**
     * Snaps the seeds onto the silhouette on the working line, widens them to the outermost pixels
     * of their runs and traces down to the bottom and up to the contact rows.
     */
    private boolean traceFromSeeds() {
        Point a = nearestOfColor(leftInitialPoint, color);
        Point b = nearestOfColor(rightInitialPoint, color);
        if (a == null || b == null) {
            return false;
        }
        // The seeds may come in either order. The span between them is widened along the working
        // line to the ends of its silhouette run.
        int x0 = Math.min(a.x, b.x);
        int x1 = Math.max(a.x, b.x);
        while (x0 > 0 && image.getPixel(x0 - 1, line) == color) {
            x0--;
        }
        while (x1 < image.getWidth() - 1 && image.getPixel(x1 + 1, line) == color) {
            x1++;
        }
        int upTo = 0;
        if (traceRowValid(lineL) && traceRowValid(lineR)) {
            upTo = Math.min(line, Math.min(lineL, lineR));
        }
        traceFrom(line, x0, x1, upTo);
        return true;
    }

    /**
     * Looks for the needle in the top quarter: on the first row holding silhouette runs clear of
     * the image's sides and narrower than half of it, each of the widest runs is traced down. The
     * largest trace that stays clear of the sides wins.
     */
    private boolean traceFromNeedle() {
        int width = image.getWidth();
        int[] row = new int[width];
        List<int[]> runs = new ArrayList<>();
        int startRow = -1;
        // The loop stops after the first row that yields runs, leaving startRow at that row. It
        // searches the top quarter, or at least one row for a tiny image.
        for (int y = 0; y < Math.max(1, image.getHeight() / 4) && runs.isEmpty(); y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            int x = 0;
            while (x < width) {
                if (row[x] != color) {
                    x++;
                    continue;
                }
                int end = x;
                while (end + 1 < width && row[end + 1] == color) {
                    end++;
                }
                // Runs that touch a side of the image, or that are half the image width or wider,
                // are skipped. In a 640-pixel-wide image, a run must be under 320 pixels.
                if (x > 0 && end < width - 1 && end - x + 1 < width / 2) {
                    runs.add(new int[]{x, end});
                }
                x = end + 1;
            }
            startRow = y;
        }
        if (runs.isEmpty()) {
            return false;
        }
        // The widest runs come first, so the MAX_CANDIDATES cap keeps the eight widest.
        Collections.sort(runs, (r1, r2) -> (r2[1] - r2[0]) - (r1[1] - r1[0]));
        int[] best = null;
        boolean bestClear = false;
        long bestArea = -1;
        for (int i = 0; i < runs.size() && i < MAX_CANDIDATES; i++) {
            int[] run = runs.get(i);
            traceFrom(startRow, run[0], run[1], startRow);
            // A trace counts as clear only if it spans more than MIN_NEEDLE_ROWS rows and none of
            // its rows touches a side of the image.
            boolean clear = bottom - top + 1 > MIN_NEEDLE_ROWS;
            long area = 0;
            for (int y = top; y <= bottom; y++) {
                clear &= lefts[y] > 0 && rights[y] < width - 1;
                area += rights[y] - lefts[y] + 1;
            }
            // A clear trace beats any trace that is not clear. Between two of the same kind the
            // larger area (the sum of row widths) wins, and among equal areas the earlier one
            // stays. The first candidate always beats the starting area of -1, so best is always
            // set.
            if ((clear && !bestClear) || (clear == bestClear && area > bestArea)) {
                best = run;
                bestClear = clear;
                bestArea = area;
            }
        }
        // Each candidate trace overwrote lefts, rights, top and bottom, so the winner is traced
        // again to leave its own rows in place.
        traceFrom(startRow, best[0], best[1], startRow);
        return true;
    }

    /**
     * Fills lefts/rights from row y (run x0..x1) down while rows connect, and up to row upTo. A row
     * connects when it has silhouette pixels within one pixel of the previous row's extent; its
     * extent is then stretched to the ends of the runs those pixels belong to.
     */
    private void traceFrom(int y, int x0, int x1, int upTo) {
        int[] row = new int[image.getWidth()];
        int[] extent = new int[2];
        lefts[y] = x0;
        rights[y] = x1;
        bottom = y;
        // The trace goes downward first. It stops at the image's last row or at the first row with
        // no silhouette pixel within one pixel of the previous row's extent.
        while (bottom + 1 < image.getHeight() && scanRow(bottom + 1, lefts[bottom], rights[bottom], row, extent)) {
            bottom++;
            lefts[bottom] = extent[0];
            rights[bottom] = extent[1];
        }
        top = y;
        // The upward trace uses the same rule and stops at upTo. With upTo equal to y, as
        // traceFromNeedle passes, no rows are added above.
        while (top - 1 >= upTo && scanRow(top - 1, lefts[top], rights[top], row, extent)) {
            top--;
            lefts[top] = extent[0];
            rights[top] = extent[1];
        }
    }

    private boolean scanRow(int y, int prevLeft, int prevRight, int[] row, int[] extent) {
        int width = row.length;
        image.getPixels(row, 0, width, 0, y, width, 1);
        int a = -1;
        int b = -1;
        // The window reaches one pixel past the previous extent on each side, which gives
        // 8-connectivity with the row above.
        for (int x = Math.max(0, prevLeft - 1); x <= Math.min(width - 1, prevRight + 1); x++) {
            if (row[x] == color) {
                if (a < 0) {
                    a = x;
                }
                b = x;
            }
        }
        if (a < 0) {
            return false;
        }
        // Example: a previous extent of 10..20 gives the window 9..21. With silhouette pixels at
        // 5..9 and 21..30, a=9 grows to 5 and b=21 grows to 30. Gaps inside the extent are not
        // checked.
        while (a > 0 && row[a - 1] == color) {
            a--;
        }
        while (b < width - 1 && row[b + 1] == color) {
            b++;
        }
        extent[0] = a;
        extent[1] = b;
        return true;
    }

    private boolean traceRowValid(int r) {
        return r >= 0 && r < image.getHeight();
    }

    /**
     * Row r moved into the trace (rows above it become its top row), or -1 if r is not an image
     * row or lies below the trace.
     */
    private int traceRow(int r) {
        // Example with trace rows 40..300: row 25 becomes 40, row 120 stays 120, and row 320 gives
        // -1.
        if (!traceRowValid(r) || r > bottom) {
            return -1;
        }
        return Math.max(r, top);
    }

    /**
     * Least-squares wall x = a + b·y over the rows top..last of xs; returns {a, b}.
     */
    private double[] fitWall(int[] xs, int last) {
        // This is an ordinary least-squares fit: slope = Σ(y−ȳ)(x−x̄)/Σ(y−ȳ)² and intercept = x̄ −
        // slope·ȳ. findCapillary calls it with at least MIN_NEEDLE_ROWS rows, so n is never zero.
        int n = last - top + 1;
        double meanY = 0;
        double meanX = 0;
        for (int y = top; y <= last; y++) {
            meanY += y;
            meanX += xs[y];
        }
        meanY /= n;
        meanX /= n;
        double sxy = 0;
        double syy = 0;
        for (int y = top; y <= last; y++) {
            sxy += (y - meanY) * (xs[y] - meanX);
            syy += (y - meanY) * (y - meanY);
        }
        // A single row gives syy = 0, and the wall is then vertical at that row's x.
        double slope = syy > 0 ? sxy / syy : 0;
        return new double[]{meanX - slope * meanY, slope};
    }

    /**
     * The contact row of one side (outwards is -1 for the left, 1 for the right), or -1. The first
     * row from which the flank stays more than WALL_TOLERANCE outside the wall for SUSTAINED_ROWS
     * rows marks the drop; the contact is the lowest row above it that is not outside the wall.
     */
    private int contactRow(int[] xs, double[] wall, int outwards) {
        for (int y = top; y <= bottom; y++) {
            // Example for the left side (outwards -1) with the wall at x = 100 and lefts 100, 100,
            // 99, 96, 93, 90 on rows 10..15. Row 12 is off by only 1 and fails. Row 13 is off by
            // 4, 7 and 10 over rows 13..15 and passes. Walking up, rows 13 (off by 4) and 12 (off
            // by 1) are more than 0.5 out, but row 11 (off by 0) is not, so the contact is row 11.
            if (offWall(xs, wall, outwards, y, 1)) {
                int c = y;
                while (c > top && outwards * (xs[c] - wall[0] - wall[1] * c) > 0.5) {
                    c--;
                }
                return c;
            }
        }
        // This is reached only when the flank never bulges out for good. The first row from top+1
        // from which the flank stays off the wall either way for SUSTAINED_ROWS rows ends the
        // wall, and the row above it is the contact; mode 0 also catches a flank that moves
        // inwards.
        if (bigger90) {
            for (int y = top + 1; y <= bottom; y++) {
                if (offWall(xs, wall, outwards, y, 0)) {
                    return y - 1;
                }
            }
        }
        return -1;
    }

    /**
     * Whether the flank lies more than WALL_TOLERANCE off the wall, outwards (mode 1) or either
     * way (mode 0), on row y and the SUSTAINED_ROWS - 1 rows below it that are in the trace.
     */
    private boolean offWall(int[] xs, double[] wall, int outwards, int y, int mode) {
        // Near bottom fewer rows are checked, and at bottom itself only that one row counts.
        for (int j = y; j < y + SUSTAINED_ROWS && j <= bottom; j++) {
            double off = outwards * (xs[j] - wall[0] - wall[1] * j);
            if ((mode == 1 ? off : Math.abs(off)) <= WALL_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    private void addIfSilhouette(List<Point> points, int x, int y) {
        // Gap pixels of another colour are left out, so the flank keeps only silhouette pixels.
        if (image.getPixel(x, y) == color) {
            points.add(new Point(x, y));
        }
    }

    /**
     * The pixel of the colour nearest to pos within TOUCH_PRECISION, searched in growing square
     * rings, or null.
     */
    private static Point nearest(int[] pixels, int width, int height, Point pos, int color) {
        Point best = null;
        long bestDistance = Long.MAX_VALUE;
        // Any pixel in ring r is at least r away, so once r² reaches the best squared distance, no
        // later ring can do better. The search also ends after ring TOUCH_PRECISION, so it covers
        // a square, not a circle.
        for (int r = 0; r <= TOUCH_PRECISION && (long) r * r < bestDistance; r++) {
            for (int y = pos.y - r; y <= pos.y + r; y++) {
                // Only the ring's border: all columns on its top and bottom rows, the two sides
                // on the others
                int step = (y == pos.y - r || y == pos.y + r) ? 1 : Math.max(1, 2 * r);
                // Example: for r = 3 on a middle row the step is 6, visiting only x = pos.x − 3
                // and pos.x + 3. For r = 0 only pos itself is visited.
                for (int x = pos.x - r; x <= pos.x + r; x += step) {
                    if (x >= 0 && y >= 0 && x < width && y < height && pixels[y * width + x] == color) {
                        long d = (long) (x - pos.x) * (x - pos.x) + (long) (y - pos.y) * (y - pos.y);
                        if (d < bestDistance) {
                            bestDistance = d;
                            best = new Point(x, y);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Walks from start over unvisited pixels of the colour, each step taking the neighbour closest
     * to the heading (hx, hy) and turning by at most 90°; (0, 0) allows any first step. The
     * start itself is not included.
     */
    private static List<Point> follow(int[] pixels, int width, int height, int color, boolean[] visited,
                                      Point start, int hx, int hy) {
        List<Point> res = new ArrayList<>();
        int x = start.x;
        int y = start.y;
        while (true) {
            int best = -1;
            // bestCos starts below any cosine, so the first allowed neighbour is always taken as a
            // candidate.
            double bestCos = -2;
            for (int d = 0; d < DX.length; d++) {
                int nx = x + DX[d];
                int ny = y + DY[d];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height || visited[ny * width + nx]
                        || pixels[ny * width + nx] != color) {
                    continue;
                }
                double cos = 1;
                if (hx != 0 || hy != 0) {
                    // This is the cosine of the angle between the heading and the step. With a (0,
                    // 0) heading every step scores 1, and the first free neighbour in DX order
                    // wins.
                    cos = (hx * DX[d] + hy * DY[d]) / (Math.hypot(hx, hy) * Math.hypot(DX[d], DY[d]));
                }
                // The small negative slack lets a right-angle turn (cosine 0) through despite
                // rounding, but nothing that turns back further. Ties keep the lower index.
                if (cos >= -1e-9 && cos > bestCos) {
                    bestCos = cos;
                    best = d;
                }
            }
            if (best < 0) {
                return res;
            }
            x += DX[best];
            y += DY[best];
            hx = DX[best];
            hy = DY[best];
            // Each pixel taken is marked, so the walk cannot loop. It ends when no free neighbour
            // lies within 90° of the heading.
            visited[y * width + x] = true;
            res.add(new Point(x, y));
        }
    }

    private static int median(int[] values) {
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        // For an even length the upper of the two middle values is taken: {3, 5, 7, 9} gives 7.
        return sorted[sorted.length / 2];
    }

    private static int distance2(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }
}
