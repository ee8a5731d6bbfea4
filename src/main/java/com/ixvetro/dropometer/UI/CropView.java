/*
 * Draws a dimmed overlay with a draggable crop rectangle and, when guides are on, a horizontal
 * baseline with two vertical markers, detected profile points and their angle lines; calibration
 * mode draws only one horizontal line across the view. Each touch update goes through
 * updateBorder: getState picks the grabbed area by distance, the matching rectangle edge, guide or
 * line is moved, and moveInBounds clamps the result. memorize and move share cropRectBackup so
 * that a rectangle trimmed at the view border can grow back to its earlier size. setProject maps
 * stored project coordinates into view coordinates. The contact-rect getters and profile setters
 * share the marker and baseline positions, so these must not move between reading a contact rect
 * and passing profiles back.
 */
package com.ixvetro.dropometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CropView extends View {
    /**
     * getState checks the calibration line first only in MODE_CALIBRATION, and onDraw draws the
     * crop rectangle and guides only in MODE_PHOTO.
     */
    public static final int MODE_PHOTO = 0, MODE_CALIBRATION = 1;
    /**
     * Touch-area codes returned by getState; 0 means the touch hit none of them.
     */
    private static final int LEFT_TOP = 1, RIGHT_TOP = 2,
            LEFT_BOTTOM = 3, RIGHT_BOTTOM = 4,
            MIDDLE_LEFT = 5, MIDDLE_RIGHT = 6,
            MIDDLE_TOP = 7, MIDDLE_BOTTOM = 8,
            INSIDE = 9, LEFT_MARKER = 10, RIGHT_MARKER = 11,
            BASELINE = 12, CALIBRATION_LINE = 13;
    /**
     * Smallest width and height that an edge or corner drag may leave the rectangle with.
     */
    private static final int MIN_SIZE = 256; //px
    private static final int CONTROL_WIDTH = 6; //px
    /**
     * Doubles as the grab tolerance: CONTROL_RADIUS * 4 = 128 px around edges and guides. It also
     * sets the corner handle arm length (128 px) and the marker tick half-length (64 px).
     */
    private static final int CONTROL_RADIUS = 32; //px
    private static final int TEXT_SIZE = 48; //px
    private static final int TEXT_OFFSET = 16; //px

    private Context context;

    private int height = 0;
    private int width = 0;
    /**
     * cropRectBackup is a copy of the rectangle taken when it touches or is pushed past the view
     * border. It is null otherwise and cleared whenever a pointer goes up.
     */
    private Rect cropRect, cropRectBackup;
    /**
     * Contact angles in degrees, used only for drawing.
     */
    private double angleLeft, angleRight;

    private Paint edgePaint;
    private Paint anglePaint;
    private Paint cornerPaint;
    private Paint fadedPaint;
    private Paint textPaint;
    private Paint transparentPaint;

    /**
     * Last known position of each tracked pointer, keyed by pointer id rather than index, because
     * indices shift as fingers go down and up.
     */
    private SparseArray<PointF> activePointers;
    /**
     * xLeft and xRight are the marker x positions; y is the baseline y.
     */
    private float xLeft, xRight, y;
    private int yCalibrate;
    boolean guidesOn = false;
    int mode;
    /**
     * Profile points, already shifted into view coordinates by the setters.
     */
    private List<Point> profileLeft, profileRight;

    private Project project;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    protected void init() {
        // Draws into a software layer, so the SRC_OUT rectangle in onDraw clears the dim fill only
        // within this view's layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        edgePaint = new Paint();
        edgePaint.setColor(getResources().getColor(R.color.colorAccent));
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(CONTROL_WIDTH - 2);

        cornerPaint = new Paint();
        cornerPaint.setColor(getResources().getColor(R.color.colorAccent));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(CONTROL_WIDTH + 2);

        fadedPaint = new Paint();
        fadedPaint.setColor(getResources().getColor(R.color.translucentBlack));
        fadedPaint.setStyle(Paint.Style.FILL);

        transparentPaint = new Paint();
        transparentPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a fully transparent source gives src * (1 - dst alpha) = 0, so drawing with
        // this paint erases whatever lies under it.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        anglePaint = new Paint();
        anglePaint.setColor(getResources().getColor(R.color.colorPrimary));
        anglePaint.setStyle(Paint.Style.STROKE);
        anglePaint.setStrokeWidth(CONTROL_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.colorPrimary));
        textPaint.setTextSize(TEXT_SIZE);

        // An empty rectangle makes onMeasure seed the real initial crop area.
        cropRect = new Rect();

        activePointers = new SparseArray<PointF>();

        // All zero here; the real positions come from onMeasure or setProject.
        xLeft = cropRect.left;
        xRight = cropRect.right;
        y = yCalibrate = cropRect.bottom;
        guidesOn = false;
        mode = MODE_PHOTO;
        profileLeft = new ArrayList<>();
        profileRight = new ArrayList<>();
        angleLeft = 0;
        angleRight = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();

        PointF touchPoint = new PointF();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.x = event.getX();
                touchPoint.y = event.getY();
                activePointers.put(pointerId, touchPoint);
                break;
            // No break, so it falls through: after clamping and dropping the backup, the released
            // pointer's last position is stored into activePointers.
            case MotionEvent.ACTION_UP:
                moveInBounds();
                cropRectBackup = null;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchPoint.x = event.getX(pointerIndex);
                touchPoint.y = event.getY(pointerIndex);
                activePointers.put(pointerId, touchPoint);
                break;
            // No break, so it falls through into the move branch: the remaining pointers are
            // applied once more after clamping.
            case MotionEvent.ACTION_POINTER_UP:
                moveInBounds();
                cropRectBackup = null;
            case MotionEvent.ACTION_MOVE: // a pointer was moved
                // Every tracked pointer calls updateBorder on its own, so two fingers can drag two
                // areas in the same event.
                for (int size = event.getPointerCount(), i = 0; i < size; i++) {
                    PointF point = activePointers.get(event.getPointerId(i));
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);
                        updateBorder((int) point.x, (int) point.y);
                    }
                }
                break;
        }
        // Redraws after every event. Returning true keeps the rest of the gesture coming to this
        // view.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == MODE_PHOTO && cropRect != null) {
            // faded area
            canvas.drawPaint(fadedPaint);
            int left = cropRect.left;
            int right = cropRect.right;
            int top = cropRect.top;
            int bottom = cropRect.bottom;
            canvas.drawRect(left, top, right, bottom, transparentPaint);
            // crop rectangle border
            canvas.drawRect(left, top, right, bottom, edgePaint);

            // control lines in corners
            // top left
            canvas.drawLine(left + CONTROL_RADIUS * 4, top + 2, left + 2, top + 2, cornerPaint);
            canvas.drawLine(left + 2, top + CONTROL_RADIUS * 4, left + 2, top + 2, cornerPaint);
            // top right
            canvas.drawLine(right - CONTROL_RADIUS * 4, top + 2, right - 2, top + 2, cornerPaint);
            canvas.drawLine(right - 2, top + CONTROL_RADIUS * 4, right - 2, top + 2, cornerPaint);
            // bottom left
            canvas.drawLine(left + CONTROL_RADIUS * 4, bottom - 2, left + 2, bottom - 2, cornerPaint);
            canvas.drawLine(left + 2, bottom - CONTROL_RADIUS * 4, left + 2, bottom - 2, cornerPaint);
            // bottom right
            canvas.drawLine(right - CONTROL_RADIUS * 4, bottom - 2, right - 2, bottom - 2, cornerPaint);
            canvas.drawLine(right - 2, bottom - CONTROL_RADIUS * 4, right - 2, bottom - 2, cornerPaint);

            if (guidesOn) {
                // left bottom right lines
                canvas.drawLine(left, y, right, y, edgePaint);
                // Marker ticks run 64 px above and below the baseline.
                canvas.drawLine(xLeft, y - CONTROL_RADIUS * 2, xLeft, y + CONTROL_RADIUS * 2, edgePaint);
                canvas.drawLine(xRight, y - CONTROL_RADIUS * 2, xRight, y + CONTROL_RADIUS * 2, edgePaint);

                // profiles
                if (!profileLeft.isEmpty()) {
                    for (Point point : profileLeft) {
                        canvas.drawPoint(point.x, point.y, edgePaint);
                    }

                    // left angle line
                    float startX = profileLeft.get(0).x;
                    float startY = profileLeft.get(0).y;
                    double radian = Math.toRadians(angleLeft);
                    float stopX = startX + (float) Math.cos(radian) * CONTROL_RADIUS * 6.25F;
                    float stopY = startY - (float) Math.sin(radian) * CONTROL_RADIUS * 6.25F;
                    canvas.drawLine(startX, startY, stopX, stopY, anglePaint);

                    // left angle text
                    canvas.drawText(String.format(Locale.getDefault(), "%.1f", angleLeft) + (char) 0x00B0, startX + CONTROL_RADIUS * 2, startY - TEXT_OFFSET, textPaint);
                }
                if (!profileRight.isEmpty()) {
                    for (Point point : profileRight) {
                        canvas.drawPoint(point.x, point.y, edgePaint);
                    }

                    // right angle line
                    float startX = profileRight.get(0).x;
                    float startY = profileRight.get(0).y;
                    // Mirrors the left case. For angleRight 120, radian is 60°, so stopX = startX
                    // - 100 and stopY = startY - 173: the line points up and left, labelled
                    // "60.0°".
                    double radian = Math.toRadians(180-angleRight);
                    float stopX = startX - (float) Math.cos(radian) * CONTROL_RADIUS * 6.25F;
                    float stopY = startY - (float) Math.sin(radian) * CONTROL_RADIUS * 6.25F;
                    canvas.drawLine(startX, startY, stopX, stopY, anglePaint);

                    // right angle text
                    canvas.drawText(String.format(Locale.getDefault(), "%.1f", 180-angleRight) + (char) 0x00B0, startX - CONTROL_RADIUS * 4, startY - TEXT_OFFSET, textPaint);
                }
            }
        } else if (mode == MODE_CALIBRATION) {
            canvas.drawLine(0, yCalibrate, width, yCalibrate, edgePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reads the measured size first, because the seed rectangle and every later clamp use
        // width and height.
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // set initial crop rect if not already defined
        if (cropRect == null || cropRect.isEmpty()) {
            // Seeds a full-width rectangle 1024 px tall, centred vertically; e.g. height 1920
            // gives top 448 and bottom 1472. The markers sit 128 px either side of the centre,
            // with the baseline at mid-height.
            cropRect = new Rect(0, height / 2 - 512, width, height / 2 + 512);
            xLeft = (cropRect.left + cropRect.right)/2 - 128;
            xRight = (cropRect.left + cropRect.right)/2 + 128;
            y = (cropRect.top + cropRect.bottom)/2;
        }
        setMeasuredDimension(width, height);
    }

    private int getState(int x, int y) {
        // Each edge flag only compares one axis against the edge line. horizontalMiddle and
        // verticalMiddle restrict side grabs to the edge's span, extended by 128 px.
        boolean left = Math.abs(x - cropRect.left) < CONTROL_RADIUS * 4;
        boolean right = Math.abs(x - cropRect.right) < CONTROL_RADIUS * 4;
        boolean top = Math.abs(y - cropRect.top) < CONTROL_RADIUS * 4;
        boolean bottom = Math.abs(y - cropRect.bottom) < CONTROL_RADIUS * 4;
        boolean horizontalMiddle = x > cropRect.left - CONTROL_RADIUS * 4 && x < cropRect.right + CONTROL_RADIUS * 4;
        boolean verticalMiddle = y > cropRect.top - CONTROL_RADIUS * 4 && y < cropRect.bottom + CONTROL_RADIUS * 4;
        boolean calibrationLine = Math.abs(yCalibrate - y) < CONTROL_RADIUS * 4;
        // The baseline cannot be grabbed near the top or bottom edge, and the markers cannot be
        // grabbed near the left or right edge, so edge grabs win there.
        boolean baseline = Math.abs(this.y - y) < CONTROL_RADIUS * 4 && !top && !bottom;
        boolean leftMarker = Math.abs(xLeft - x) < CONTROL_RADIUS * 4 && baseline && !left && !right;
        boolean rightMarker = Math.abs(xRight - x) < CONTROL_RADIUS * 4 && baseline && !left && !right;

        // Determine touch area
        getParent().requestDisallowInterceptTouchEvent(true);
        // Priority order is calibration line, markers, baseline, corners, sides, then inside. For
        // rectangle (0,448,1080,1472), a touch at (50,500) has left and top true and returns
        // LEFT_TOP.
        if(mode == MODE_CALIBRATION && calibrationLine) {
            return CALIBRATION_LINE;
        }
        if(guidesOn && leftMarker) {
            return LEFT_MARKER;
        }
        if(guidesOn && rightMarker) {
            return RIGHT_MARKER;
        }
        if(guidesOn && baseline) {
            return BASELINE;
        }
        if (left && top) {
            return LEFT_TOP;
        }
        if (right && top) {
            return RIGHT_TOP;
        }
        if (left && bottom) {
            return LEFT_BOTTOM;
        }
        if (right && bottom) {
            return RIGHT_BOTTOM;
        }
        if (left && verticalMiddle) {
            return MIDDLE_LEFT;
        }
        if (right && verticalMiddle) {
            return MIDDLE_RIGHT;
        }
        if (top && horizontalMiddle) {
            return MIDDLE_TOP;
        }
        if (bottom && horizontalMiddle) {
            return MIDDLE_BOTTOM;
        }
        // Dragging the whole rectangle is only possible with guides off.
        if (!guidesOn && !left && !right && !top && !bottom && cropRect.contains(x, y)) {
            return INSIDE;
        }
        getParent().requestDisallowInterceptTouchEvent(false);
        return 0;
    }

    private void updateBorder(int x, int y) {
        // memorize runs before the change, so the backup reflects the rectangle as it was when it
        // reached the border.
        memorize();
        switch (getState(x, y)) {
            case LEFT_TOP:
                // Each edge stops MIN_SIZE short of the opposite edge. E.g. with right 1080 and x
                // 900, the gap of 180 is under 256, so left becomes 824.
                cropRect.left = cropRect.right - x < MIN_SIZE ? cropRect.right - MIN_SIZE : x;
                cropRect.top = cropRect.bottom - y < MIN_SIZE ? cropRect.bottom - MIN_SIZE : y;
                break;
            case RIGHT_TOP:
                cropRect.right = x - cropRect.left < MIN_SIZE ? cropRect.left + MIN_SIZE : x;
                cropRect.top = cropRect.bottom - y < MIN_SIZE ? cropRect.bottom - MIN_SIZE : y;
                break;
            case LEFT_BOTTOM:
                cropRect.left = cropRect.right - x < MIN_SIZE ? cropRect.right - MIN_SIZE : x;
                cropRect.bottom = y - cropRect.top < MIN_SIZE ? cropRect.top + MIN_SIZE : y;
                break;
            case RIGHT_BOTTOM:
                cropRect.right = x - cropRect.left < MIN_SIZE ? cropRect.left + MIN_SIZE : x;
                cropRect.bottom = y - cropRect.top < MIN_SIZE ? cropRect.top + MIN_SIZE : y;
                break;
            case MIDDLE_LEFT:
                cropRect.left = cropRect.right - x < MIN_SIZE ? cropRect.right - MIN_SIZE : x;
                break;
            case MIDDLE_RIGHT:
                cropRect.right = x - cropRect.left < MIN_SIZE ? cropRect.left + MIN_SIZE : x;
                break;
            case MIDDLE_TOP:
                cropRect.top = cropRect.bottom - y < MIN_SIZE ? cropRect.bottom - MIN_SIZE : y;
                break;
            case MIDDLE_BOTTOM:
                cropRect.bottom = y - cropRect.top < MIN_SIZE ? cropRect.top + MIN_SIZE : y;
                break;
            case INSIDE:
                // Moves the rectangle so that its centre follows the finger.
                move(x, y);
                break;
            case LEFT_MARKER:
                xLeft = x;
                break;
            case RIGHT_MARKER:
                xRight = x;
                break;
            case BASELINE:
                this.y = y;
                break;
            case CALIBRATION_LINE:
                yCalibrate = y;
                break;
        }
        // Clamps after every kind of change, including guide moves.
        moveInBounds();
    }

    // memorizes the cropRect while one of its sides touches the border of the canvas
    private void memorize() {
        // Keeps at most one backup, taken on the first call that finds any edge on the border.
        if (cropRectBackup == null &&
           (cropRect.left == 0 || cropRect.top == 0 || cropRect.right == width || cropRect.bottom == height)) {
            cropRectBackup = new Rect(cropRect);
        }

        // forgets the backup cropRect if the cropRect is both wider and taller than it
        if (cropRectBackup != null && (cropRect.width() > cropRectBackup.width() && cropRect.height() > cropRectBackup.height())) {
            cropRectBackup = null;
        }

        // forgets the backup cropRect if the cropRect no longer touches the border of the canvas
        if (cropRectBackup != null && !(cropRect.left == 0 || cropRect.top == 0 || cropRect.right == width || cropRect.bottom == height)) {
            cropRectBackup = null;
        }
    }

    //Keeps the cropRect within the boundaries defined by the canvas
    private void moveInBounds() {
        // Clamps by trimming the edges that cross the border rather than shifting the rectangle,
        // so a push past the border shrinks it. move uses cropRectBackup to regrow it.
        int left = cropRect.left;
        int top = cropRect.top;
        int right = cropRect.right;
        int bottom = cropRect.bottom;

        // move horizontally
        left = left < 0 ? 0 : left;
        right = right > width ? width : right;

        // move vertically
        top = top < 0 ? 0 : top;
        bottom = bottom > height ? height : bottom;

        // set
        cropRect.set(left, top, right, bottom);

        // keep the guide lines inside the cropRect
        // bottom
        if (y - CONTROL_RADIUS * 4 <= top) {
            y = top + CONTROL_RADIUS * 4;
        } else if (y + CONTROL_RADIUS * 4 >= bottom) {
            y = bottom - CONTROL_RADIUS * 4;
        }

        // left
        if (xLeft > xRight) {
            float temp = xLeft;
            xLeft = xRight;
            xRight = temp;
        }
        if (xLeft - CONTROL_RADIUS * 4 <= left ) {
            xLeft = left + CONTROL_RADIUS * 4;
        } else if (xLeft + CONTROL_RADIUS * 4 >= right) {
            xLeft = right - CONTROL_RADIUS * 4;
        }

        // right
        if (xRight - CONTROL_RADIUS * 4 <= left ) {
            xRight = left + CONTROL_RADIUS * 4;
        } else if (xRight + CONTROL_RADIUS * 4 >= right) {
            xRight = right - CONTROL_RADIUS * 4;
        }
    }

    // Calculates the new boundaries of cropRect while moving the whole rectangle to new coordinates
    private void move(int x, int y) {
        // Centres the rectangle on the touch. E.g. with a rectangle spanning x 0..1080, a touch at
        // 600 gives midX 540 and disX 60, so x becomes 60..1140; moveInBounds then trims the right
        // edge to 1080.
        int midX = cropRect.left + Math.round((cropRect.right - cropRect.left)/2f);
        int midY = cropRect.top + Math.round((cropRect.bottom - cropRect.top)/2f);
        int disX = x - midX;
        int disY = y - midY;
        int newLeft = cropRect.left + disX;
        int newTop = cropRect.top + disY;
        int newRight = cropRect.right + disX;
        int newBottom = cropRect.bottom + disY;
        // The size from before the rectangle is first moved past the border is kept, so it can be
        // regained.
        if (cropRectBackup == null && (newLeft < 0 || newTop < 0 || newRight > width || newBottom > height))
            cropRectBackup = new Rect(cropRect);

        // While a backup exists and the rectangle is smaller than it, a side already on the border
        // stays pinned. E.g. with a backup width of 1080 and current x 0..1020, moving right 30
        // gives 30..1050; pinning left to 0 yields 0..1050, regaining width.
        if (cropRectBackup != null) {
            if (cropRect.left == 0 && Math.abs(cropRectBackup.width()) > Math.abs(newRight - newLeft)) {
                newLeft = 0;
            } else if (cropRect.right == width && Math.abs(cropRectBackup.width()) > Math.abs(newRight - newLeft)) {
                newRight = width;
            }

            if (cropRect.top == 0 && Math.abs(cropRectBackup.height()) > Math.abs(newTop - newBottom)) {
                newTop = 0;
            } else if (cropRect.bottom == height && Math.abs(cropRectBackup.height()) > Math.abs(newTop - newBottom)) {
                newBottom = height;
            }
        }

        cropRect.left = newLeft;
        cropRect.top = newTop;
        cropRect.right = newRight;
        cropRect.bottom = newBottom;
    }

    /**
     * frameWidth is divided by photoHeight and frameHeight by photoWidth, so the photo's height
     * maps onto the frame width. E.g. photo 4000x3000 with frame 1080x1440 gives 1080/3000 = 0.36
     * and 1440/4000 = 0.36.
     */
    public void setProject(Project project, int photoWidth, int photoHeight, int frameWidth, int frameHeight) {
        this.project = project;
        double widthScaleFactor = frameWidth / (double)photoHeight;
        double heightScaleFactor = frameHeight / (double)photoWidth;
        int left = (int) (project.getLeft() * widthScaleFactor);
        int top = (int) (project.getTop() * heightScaleFactor);
        int right = (int) (project.getRight() * widthScaleFactor);
        int bottom = (int) (project.getBottom() * heightScaleFactor);

        // Falls back to a fixed rectangle (0,200,400,800) if any scaled edge leaves the current
        // view or any stored coordinate is negative. Before measurement, width and height are 0,
        // so any positive right edge takes this path.
        if (left < 0 || right > width || top < 0 || bottom > height || project.getLeft() < 0 || project.getRight() < 0 || project.getTop() < 0 || project.getBottom() < 0) {
            cropRect = new Rect(0, 200, 400, 800);
        } else {
            cropRect.left = left;
            cropRect.top = top;
            cropRect.right = right;
            cropRect.bottom = bottom;
            System.out.println("LEFT: " + cropRect.left + " PLEFT: " + project.getLeft());
            System.out.println("RIGHT: " + cropRect.right + " PRIGHT: " + project.getRight());
            System.out.println("TOP: " + cropRect.top + " PTOP: " + project.getTop());
            System.out.println("BOTTOM: " + cropRect.bottom + " PBOTTOM: " + project.getBottom());
        }
        // Re-centres the guides on the new rectangle: markers 128 px either side of centre,
        // baseline at mid-height.
        xLeft = (cropRect.left + cropRect.right)/2 - 128;
        xRight = (cropRect.left + cropRect.right)/2 + 128;
        y = (cropRect.top + cropRect.bottom)/2;
        invalidate();
    }

    /**
     * The coordinate getters return view pixels, not photo pixels.
     */
    public int getLeftCoordinate() {
        return cropRect.left;
    }

    public int getTopCoordinate() {
        return cropRect.top;
    }

    public int getRightCoordinate() {
        return cropRect.right;
    }

    public int getBottomCoordinate() {
        return cropRect.bottom;
    }

    public void toggleGuides() {
        guidesOn = !guidesOn;
        invalidate();
    }

    /**
     * Gives a 200x200 window centred where the left marker meets the baseline, clipped to the
     * view. E.g. xLeft 20 gives left 0, so the window is only 120 px wide.
     */
    public Rect getLeftContactRect() {
        Rect rect = new Rect((int)xLeft - 100, (int)y - 100, (int)xLeft + 100, (int)y + 100);

        if (rect.left < 0) {
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.top = 0;
        }
        if (rect.right > width) {
            rect.right = width;
        }
        if (rect.bottom > height) {
            rect.bottom = height;
        }
        return rect;
    }

    public Rect getRightContactRect() {
        Rect rect = new Rect((int)xRight - 100, (int)y - 100, (int)xRight + 100, (int)y + 100);

        if (rect.left < 0) {
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.top = 0;
        }
        if (rect.right > width) {
            rect.right = width;
        }
        if (rect.bottom > height) {
            rect.bottom = height;
        }
        return rect;
    }

    /**
     * Treats incoming points as relative to the left contact rect and shifts them in place into
     * view coordinates, mutating the caller's Point objects. This uses the current xLeft and y, so
     * those must match the rect the points were found in. No invalidate here; they appear at the
     * next redraw.
     */
    public void setProfileLeft(List<Point> profileLeft) {
        Rect contactRect = getLeftContactRect();
        for (Point point : profileLeft) {
            point.set(point.x + contactRect.left, point.y + contactRect.top);
        }
        this.profileLeft = profileLeft;
    }

    public void setProfileRight(List<Point> profileRight) {
        Rect contactRect = getRightContactRect();
        for (Point point : profileRight) {
            point.set(point.x + contactRect.left, point.y + contactRect.top);
        }
        this.profileRight = profileRight;
    }

    /**
     * Angles are stored without a redraw; onDraw uses them next time it runs.
     */
    public void setAngleLeft(double angleLeft) {
        this.angleLeft = angleLeft;
    }

    public void setAngleRight(double angleRight) {
        this.angleRight = angleRight;
    }

    /**
     * Redraws at once, since the two modes draw different content.
     */
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }
}
