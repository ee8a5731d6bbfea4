/*
 * Shows a bitmap scaled to fit the drawing canvas and paints measurement overlays on it, or an
 * adjustable crop box that is dragged by touch. setImage or the first onDraw scales the bitmap
 * through scaleBitmap, which records ratioW and ratioH. onDraw then divides border coordinates,
 * given in the unscaled bitmap's pixels, by those ratios. The mode field picks between the
 * baseline overlay (0) and the crop box. Touches are handled only in mode 1, flowing from
 * onTouchEvent to updateBorder, which classifies the touch with getState, resizes or moves
 * cropRect and clamps it with moveInBounds.
 */
package com.ixvetro.dropometer.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.List;
import java.util.Locale;

public class DrawingView extends AppCompatImageView {

    /**
     * Contour points in unscaled bitmap pixels; onDraw uses the first and last point of each list
     * as the two contact points.
     */
    private List<Point> border, theoBorder;

    /**
     * Size of the scaled bitmap, set by scaleBitmap; also the bounds the crop box is clamped to
     * and the length of the end-to-end baseline.
     */
    public int height, width;
    /**
     * The scaled bitmap that onDraw draws at the canvas origin.
     */
    Bitmap image;
    private Paint paintLine = new Paint(),
            paintEdge = new Paint(),
            paintBorder = new Paint(),
            paintHolo = new Paint(),
            paintCircle = new Paint(),
            paintText = new Paint();
    /**
     * X positions of the two vertical markers drawn on the baseline in mode 0.
     */
    int leftPoint = 0, rightPoint = 0;
    /**
     * End points of the edge line in unscaled bitmap pixels, divided by the ratios when drawn.
     */
    float startX = 0, startY = 0, stopX = 0, stopY = 0;
    /**
     * Starts at 1 so scaleBitmap returns the bitmap unscaled until onDraw has copied the canvas
     * size here.
     */
    int maxWidth = 1, maxHeight = 1;
    boolean scaled, haveBorder, haveTheoBorder, imageChanged,
            isAcquisitionClass, lineSet, pointSet, isTiltAdjustmentSet, isPitchLineSet,
            isCentreLineSet, isCircleSet, isRollLineSet, isCropSet;
    /**
     * Passed straight to Canvas.drawLines, four floats per segment; element 1, the first y, also
     * sets the height of the markers.
     */
    float[] line;
    float ratioW, ratioH;

    /**
     * Left and right contact angles in degrees.
     */
    private double angle, angleR;
    private boolean isAngleSet;
    /**
     * Y of the baseline at x 0 (left) and at x width (right).
     */
    int lineL, lineR;
    boolean lineEndsSet;

    /**
     * Scratch point reused when the two contact points are swapped.
     */
    private Point tmp;

    /**
     * The crop box in view pixels, and the size it had before it was pushed against an image edge.
     */
    private Rect cropRect, cropRectBackup;
    /**
     * 0 selects the baseline overlay; any other value draws the crop box.
     */
    private int mode;
    private Paint edgePaint, cornerPaint;
    /**
     * Last known position of each touching pointer, keyed by pointer id.
     */
    private SparseArray<PointF> activePointers;

    private Point leftAngleStart, rightAngleStart;

    public DrawingView(Context context) {
        super(context);
        build();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();

    }

    /**
     * Synchronized so it pairs with setImage and onDraw, which rewrite width and height while
     * holding the same lock.
     */
    public synchronized int getmWidth() {
        return width;
    }

    public synchronized int getmHeight() {
        return height;
    }

    /**
     * The array is stored by reference, so later changes to it show on the next draw; lineSet
     * gives this form priority over the line ends in onDraw.
     */
    public void setLine(float[] line) {
        this.line = line;
        lineSet = true;
    }

    /**
     * Switches the overlay to a baseline from (0, l) to (width, r); clearing lineSet is what lets
     * onDraw reach that branch, since a set float line would otherwise win.
     */
    public void setLine(int l, int r) {
        lineSet = false;
        lineL = l;
        lineR = r;
        lineEndsSet = true;
    }

    /**
     * Lets a caller stop the parent view from taking over the touch stream.
     */
    public void disallowIntercept(boolean disallow){
        getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public void setAlpha(float transparency) {
        // Only the marker circles take the new transparency, mapped from 0..1 to 0..255 (0.5 gives
        // 127); View.setAlpha is not called, so the view's own alpha is unchanged.
        int paintAlpha = (int) (transparency * 255);
        paintCircle.setAlpha(paintAlpha);
    }

    public void setLeftPoint(int p) {
        leftPoint = p;
    }

    public void setRightPoint(int p) {
        rightPoint = p;
    }

    /**
     * Shared by both constructors: clears the drawing flags and angles and prepares the paints.
     */
    private void build() {
        int color = getResources().getColor(R.color.colorAccent);
        scaled = false;
        haveBorder = false;
        haveTheoBorder = false;
        imageChanged = false;
        isAcquisitionClass = false;
        lineSet = false;
        isTiltAdjustmentSet = false;
        isPitchLineSet = false;
        isCentreLineSet = false;
        isCircleSet = false;
        isRollLineSet = false;
        isCropSet = false;
        angle = 0;
        angleR = 0;
        isAngleSet = false;
        pointSet = false;

        leftAngleStart = new Point(0, 0);
        rightAngleStart = new Point(0, 0);

        // Without this the view could skip onDraw, and no overlay would appear.
        setWillNotDraw(false);
        paintLine.setColor(color);
        paintLine.setStrokeWidth(4f);
        paintLine.setStyle(Paint.Style.STROKE);
        paintEdge.setColor(color);
        paintEdge.setStyle(Paint.Style.STROKE);
        paintEdge.setStrokeWidth(6f);
        paintBorder.setColor(getResources().getColor(R.color.colorAccent));
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(10);
        paintCircle.setColor(color);
        paintCircle.setStrokeWidth(4.f);
        paintCircle.setStyle(Paint.Style.FILL);

        // No colour is set here; scaleBitmap gives this paint its gradient shader once the scaled
        // height is known.
        paintHolo.setStrokeWidth(4);
        paintHolo.setStyle(Paint.Style.STROKE);

        paintText.setColor(getResources().getColor(R.color.colorPrimary));
        paintText.setTextSize(48);

        tmp = new Point();
        cropRect = new Rect();

        activePointers = new SparseArray<>();

        edgePaint = new Paint();
        edgePaint.setColor(getResources().getColor(R.color.colorAccent));
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(4);

        cornerPaint = new Paint();
        cornerPaint.setColor(getResources().getColor(R.color.colorAccent));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(8);
    }

    public synchronized void setImage(Bitmap bmp) {
        // A null bitmap is ignored and leaves the current image in place.
        if (bmp == null) {
            return;
        }
        // The scaled copy is what onDraw draws, while the view's own image source receives the
        // bitmap as passed.
        this.image = scaleBitmap(bmp);
        setImageBitmap(bmp);
        setForegroundGravity(Gravity.CENTER);
        invalidate();
    }

    /**
     * Fits the bitmap into maxWidth by maxHeight, keeping its aspect ratio, except a square
     * bitmap, which is stretched to the full maximum. The longer side is fitted first; if the
     * other side still overflows, it is fitted as well. For a 2000 by 1000 bitmap on a 1000 by 800
     * canvas, ratioW is 2, width becomes 1000 and height 500, which fits.
     */
    private Bitmap scaleBitmap(Bitmap image) {

        width = image.getWidth();
        height = image.getHeight();

        // The ratios relate the bitmap's pixels to the size it is drawn at, and onDraw divides
        // bitmap coordinates by them to get view coordinates.
        this.ratioW = 1;
        this.ratioH = 1;
        // Before the first draw the maximum is still 1, so the bitmap comes back as is and scaled
        // stays false, making onDraw scale it later.
        if (maxWidth < 10 || maxHeight < 10) return image;

        float ratioW;
        float ratioH;

        scaled = true;

        if (width > height) {
            ratioW = (float) width / maxWidth;
            width = maxWidth;
            // The compound division truncates back to int: 1000 / 2.0 gives 500.
            height /= ratioW;
            if (height > maxHeight) {
                ratioH = (float) height / maxHeight;
                height = maxHeight;
                width /= ratioH;
            }
        } else if (height > width) {
            ratioH = (float) height / maxHeight;
            height = maxHeight;
            width /= ratioH;
            if (width > maxWidth) {
                ratioW = (float) width / maxWidth;
                width = maxWidth;
                height /= ratioW;
            }
        } else {
            height = maxHeight;
            width = maxWidth;
        }

        // Vertical gradient over the scaled height for the marker tails, starting at the accent
        // colour; MIRROR repeats it in reverse beyond that height.
        paintHolo.setShader(new LinearGradient(0, 0, 0, height, getResources().getColor(R.color.colorAccent), 0, Shader.TileMode.MIRROR));

        // Recomputed from the final sizes so that both fitting steps are folded into the ratios.
        this.ratioW = (float) image.getWidth() / width;
        this.ratioH = (float) image.getHeight() / height;
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The canvas size is read first because scaleBitmap fits the image to it.
        maxWidth = canvas.getWidth();
        maxHeight = canvas.getHeight();

        if (!scaled && image != null) {
            image = scaleBitmap(image);
            setImageBitmap(image);
            setForegroundGravity(Gravity.CENTER);
        }

        if (image != null) {
            // The layout size is matched to the scaled bitmap on every draw.
            getLayoutParams().width = image.getWidth();
            getLayoutParams().height = image.getHeight();
            canvas.drawBitmap(image, 0, 0, null);
            setImageBitmap(image);
            setForegroundGravity(Gravity.CENTER);
        }

        if (mode == 0) {
            if (lineSet) {
                canvas.drawLines(line, paintLine);

                // Each marker is a 100-pixel vertical bar centred on the first y of line, with a
                // 20-pixel circle on its top end and a gradient tail down to the bottom of the
                // view.
                canvas.drawLine(leftPoint, line[1] - 50, leftPoint, line[1] + 50, paintLine);
                canvas.drawLine(rightPoint, line[1] - 50, rightPoint, line[1] + 50, paintLine);
                canvas.drawCircle(leftPoint, line[1] - 50, 20, paintCircle);
                canvas.drawCircle(rightPoint, line[1] - 50, 20, paintCircle);
                canvas.drawLine(leftPoint, getHeight(), leftPoint, line[1] + 50, paintHolo);
                canvas.drawLine(rightPoint, getHeight(), rightPoint, line[1] + 50, paintHolo);

            } else if (lineEndsSet) {
                // This baseline spans the scaled width; Util.solveY gives the marker centres y1
                // and y2 on it at each marker's x.
                canvas.drawLine(0, lineL, width, lineR, paintLine);
                int y1 = Util.solveY(leftPoint, 0, width, lineL, lineR);
                int y2 = Util.solveY(rightPoint, 0, width, lineL, lineR);

                canvas.drawLine(leftPoint, y1 - 50, leftPoint, y1 + 50, paintLine);
                canvas.drawLine(rightPoint, y2 - 50, rightPoint, y2 + 50, paintLine);
                canvas.drawLine(leftPoint, getHeight(), leftPoint, y1 + 50, paintHolo);
                canvas.drawLine(rightPoint, getHeight(), rightPoint, y2 + 50, paintHolo);

                // Only the tilted build adds the end dots and the top circles.
                if (BuildConfig.DROP == Config.TILTED) {
                    canvas.drawPoint(10, lineL, paintLine);
                    canvas.drawPoint(width - 10, lineR, paintLine);
                    canvas.drawCircle(leftPoint, y1 - 50, 20, paintCircle);
                    canvas.drawCircle(rightPoint, y2 - 50, 20, paintCircle);
                }
                // A float line kept from an earlier setLine still places circles at its first y.
                if (line != null) {
                    canvas.drawCircle(leftPoint, line[1] - 50, 20, paintCircle);
                    canvas.drawCircle(rightPoint, line[1] - 50, 20, paintCircle);
                }
            }

            if (pointSet) {
                canvas.drawPoint((int) (leftPoint / ratioW), (int) (lineL / ratioH), paintBorder);
                canvas.drawPoint((int) (rightPoint / ratioW), (int) (lineR / ratioH), paintBorder);
            }
        } else {
            // The crop box is an outline plus an L-shaped 46-pixel bracket at each corner, inset
            // by 2 pixels from the box edges.
            if (cropRect != null) {
                int left = cropRect.left,
                        right = cropRect.right,
                        top = cropRect.top,
                        bottom = cropRect.bottom;

                canvas.drawRect(left, top, right, bottom, edgePaint);


                canvas.drawLine(left + 48, top + 2, left + 2, top + 2, cornerPaint);
                canvas.drawLine(left + 2, top + 48, left + 2, top + 2, cornerPaint);

                canvas.drawLine(right - 48, top + 2, right - 2, top + 2, cornerPaint);
                canvas.drawLine(right - 2, top + 48, right - 2, top + 2, cornerPaint);

                canvas.drawLine(left + 48, bottom - 2, left + 2, bottom - 2, cornerPaint);
                canvas.drawLine(left + 2, bottom - 48, left + 2, bottom - 2, cornerPaint);

                canvas.drawLine(right - 48, bottom - 2, right - 2, bottom - 2, cornerPaint);
                canvas.drawLine(right - 2, bottom - 48, right - 2, bottom - 2, cornerPaint);
            }
        }

        // The first and last border points become the contact points, swapped where needed so
        // leftAngleStart is the one further left.
        if (haveBorder && !border.isEmpty()) {
            canvas.drawLine(startX / ratioW, startY / ratioH, stopX / ratioW, stopY / ratioH, paintEdge);
            for (Point p : border) {
                canvas.drawPoint((int) (p.x / ratioW), (int) (p.y / ratioH), paintBorder);
            }

            leftAngleStart.x = (int) (border.get(0).x / ratioW);
            leftAngleStart.y = (int) (border.get(0).y / ratioH);
            rightAngleStart.x = (int) (border.get(border.size() - 1).x / ratioW);
            rightAngleStart.y = (int) (border.get(border.size() - 1).y / ratioH);
            if (rightAngleStart.x < leftAngleStart.x) {
                tmp.set(leftAngleStart.x, leftAngleStart.y);
                leftAngleStart = rightAngleStart;
                rightAngleStart = tmp;
            }
        }
        // Runs after the measured border, so these contact points replace the ones found above
        // when both are present.
        if (haveTheoBorder && theoBorder != null) {
            leftAngleStart.x = (int) (theoBorder.get(0).x / ratioW);
            leftAngleStart.y = (int) (theoBorder.get(0).y / ratioH);
            rightAngleStart.x = (int) (theoBorder.get(theoBorder.size() - 1).x / ratioW);
            rightAngleStart.y = (int) (theoBorder.get(theoBorder.size() - 1).y / ratioH);
            if (rightAngleStart.x < leftAngleStart.x) {
                Point tmp = new Point(leftAngleStart.x, leftAngleStart.y);
                leftAngleStart = rightAngleStart;
                rightAngleStart = tmp;
            }

            if (isAngleSet) {
                // Angles are converted from degrees to radians for the trigonometry.
                double alpha = angle * Math.PI / 180,
                        beta = angleR * Math.PI / 180;
                if (leftAngleStart.x > rightAngleStart.x) {
                    alpha = beta;
                    beta = angle * Math.PI / 180;
                }

                // Each tangent is 200 pixels long: the left one leans right and the right one
                // leans left, and both rise because screen y grows downward. At 30 degrees the
                // left tangent ends 173 pixels right of and 100 above its start.
                if (BuildConfig.DROP == Config.SESSILE || BuildConfig.DROP == Config.ENERGY) {
                    canvas.drawLine(leftAngleStart.x, leftAngleStart.y, (float) (leftAngleStart.x + 200 * Math.cos(alpha)), (float) (leftAngleStart.y - 200 * Math.sin(alpha)), paintBorder);
                    canvas.drawLine(rightAngleStart.x, rightAngleStart.y, (float) (rightAngleStart.x - 200 * Math.cos(beta)), (float) (rightAngleStart.y - 200 * Math.sin(beta)), paintBorder);
                    // Labels sit inside the contact points unless their x positions (left + 64 and
                    // right - 128) are within 50 pixels of each other; then they move outside.
                    // Contact points at x 100 and 250 give 164 and 122, only 42 apart, so the
                    // labels go to 36 and 314.
                    if (Math.abs((leftAngleStart.x + 64) - (rightAngleStart.x - 128)) > 50) {
                        canvas.drawText(String.format(Locale.getDefault(), "%.1f", angle) + "°", leftAngleStart.x + 64, leftAngleStart.y - 16, paintText);
                        canvas.drawText(String.format(Locale.getDefault(), "%.1f", angleR) + "°", rightAngleStart.x - 128, rightAngleStart.y - 16, paintText);
                    } else {
                        canvas.drawText(String.format(Locale.getDefault(), "%.1f", angle) + "°", leftAngleStart.x - 64, leftAngleStart.y - 16, paintText);
                        canvas.drawText(String.format(Locale.getDefault(), "%.1f", angleR) + "°", rightAngleStart.x + 64, rightAngleStart.y - 16, paintText);
                    }
                } else if (BuildConfig.DROP == Config.TILTED) {
                    canvas.drawLine(leftAngleStart.x, leftAngleStart.y, (float) (leftAngleStart.x + 200 * Math.cos(alpha)), (float) (leftAngleStart.y - 200 * Math.sin(alpha)), paintBorder);
                    canvas.drawLine(rightAngleStart.x, rightAngleStart.y, (float) (rightAngleStart.x - 200 * Math.cos(beta)), (float) (rightAngleStart.y - 200 * Math.sin(beta)), paintBorder);
                    // In the tilted build the labels always stay inside the contact points.
                    canvas.drawText(String.format(Locale.getDefault(), "%.1f", angle) + "°", leftAngleStart.x + 64, leftAngleStart.y - 16, paintText);
                    canvas.drawText(String.format(Locale.getDefault(), "%.1f", angleR) + "°", rightAngleStart.x - 128, rightAngleStart.y - 16, paintText);

                }
            }
            // The theoretical border is drawn with the 6-pixel edge paint, unlike the measured
            // border, which uses the 10-pixel border paint.
            canvas.drawLine(startX / ratioW, startY / ratioH, stopX / ratioW, stopY / ratioH, paintEdge);
            for (Point p : theoBorder) {
                canvas.drawPoint((int) (p.x / ratioW), (int) (p.y / ratioH), paintEdge);

            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("ONTOUCHEVENT!!!");
        // Returns false outside mode 1, so the event is left to other handlers. Only the move
        // handling, reached directly or by falling through, passes positions to updateBorder, once
        // per tracked pointer, so two fingers can drag two edges at once.
        if (mode != 1) return false;
        int actionIndex = event.getActionIndex();
        int pointer = event.getPointerId(actionIndex);

        PointF touchPoint = new PointF();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.x = event.getX();
                touchPoint.y = event.getY();
                activePointers.put(pointer, touchPoint);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the last finger clamps the box and discards the stored size, then falls
                // into the pointer-down case, which records the up position.
                moveInBounds();
                cropRectBackup = null;
                // falls through
            case MotionEvent.ACTION_POINTER_DOWN:
                touchPoint.x = event.getX(actionIndex);
                touchPoint.y = event.getY(actionIndex);
                activePointers.put(pointer, touchPoint);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A finger leaving clamps the box and drops the stored size, then falls into the
                // move handling for the pointers still down.
                moveInBounds();
                cropRectBackup = null;
                // falls through
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    PointF point = activePointers.get(pointerId);
                    // Pointers with no recorded down position are skipped.
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);
                        updateBorder((int) point.x, (int) point.y);
                    }
                }
                break;
            default:
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Applies one touch point to the crop box according to the part getState says it hits. A
     * dragged side is kept at least 96 pixels from the opposite side: with right at 300, dragging
     * left to x 250 gives left 204.
     */
    private void updateBorder(int x, int y) {
        memorize();
        int state = getState(x, y);
        switch (state) {
            case 1:
                cropRect.left = cropRect.right - x < 96 ? cropRect.right - 96 : x;
                cropRect.top = cropRect.bottom - y < 96 ? cropRect.bottom - 96 : y;
                break;
            case 2:
                cropRect.right = x - cropRect.left < 96 ? cropRect.left + 96 : x;
                cropRect.top = cropRect.bottom - y < 96 ? cropRect.bottom - 96 : y;
                break;
            case 3:
                cropRect.left = cropRect.right - x < 96 ? cropRect.right - 96 : x;
                cropRect.bottom = y - cropRect.top < 96 ? cropRect.top + 96 : y;
                break;
            case 4:
                cropRect.right = x - cropRect.left < 96 ? cropRect.left + 96 : x;
                cropRect.bottom = y - cropRect.top < 96 ? cropRect.top + 96 : y;
                break;
            case 5:
                cropRect.left = cropRect.right - x < 96 ? cropRect.right - 96 : x;
                break;
            case 6:
                cropRect.right = x - cropRect.left < 96 ? cropRect.left + 96 : x;
                break;
            case 7:
                cropRect.top = cropRect.bottom - y < 96 ? cropRect.bottom - 96 : y;
                break;
            case 8:
                cropRect.bottom = y - cropRect.top < 96 ? cropRect.top + 96 : y;
                break;
            case 9:
                move(x, y);
                break;
        }
        // Clamping runs after every change, and this is what squashes a box moved past an edge.
        // move has already kept its previous size.
        moveInBounds();
    }

    /**
     * Returns 1 to 4 for the top-left, top-right, bottom-left and bottom-right corners, 5 to 8 for
     * the left, right, top and bottom edges, 9 for the inside and 0 for a miss. A touch within 48
     * pixels counts as on an edge, and edges also accept touches up to 48 pixels past the box
     * ends, so corners are tested first to win where two edge bands overlap.
     */
    private int getState(int x, int y) {
        System.out.println("STATE COORDINATES: " + x + ", " + y);
        boolean leftEdge = Math.abs(x - cropRect.left) < 48,
                rightEdge = Math.abs(x - cropRect.right) < 48,
                topEdge = Math.abs(y - cropRect.top) < 48,
                bottomEdge = Math.abs(y - cropRect.bottom) < 48,

                leftFromRightEdge = x > cropRect.left - 48,
                rightFromLeftEdge = x < cropRect.right + 48,
                topFromBottomEdge = y > cropRect.top - 48,
                bottomFromTopEdge = y < cropRect.bottom + 48;
        // A hit stops the parent from intercepting the rest of the gesture; a miss below lets it
        // intercept again.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (leftEdge && topEdge) {
            return 1;
        }
        if (rightEdge && topEdge) {
            return 2;
        }
        if (leftEdge && bottomEdge) {
            return 3;
        }
        if (rightEdge && bottomEdge) {
            return 4;
        }
        if (leftEdge && topFromBottomEdge && bottomFromTopEdge) {
            return 5;
        }
        if (rightEdge && topFromBottomEdge && bottomFromTopEdge) {
            return 6;
        }
        if (topEdge && leftFromRightEdge && rightFromLeftEdge) {
            return 7;
        }
        if (bottomEdge && leftFromRightEdge && rightFromLeftEdge) {
            return 8;
        }
        // With the minimum 96-pixel box, only the exact centre lies 48 pixels or more from both
        // opposite sides, so such a box can be moved only by a touch exactly at its centre.
        if (!leftEdge && !rightEdge && !topEdge && !bottomEdge
                && (x > cropRect.left && x < cropRect.right
                && y > cropRect.top && y < cropRect.bottom)) {
            return 9;
        }
        getParent().requestDisallowInterceptTouchEvent(false);
        return 0;
    }

    /**
     * The stored size lives only while the box touches an image edge: it is taken when a side
     * reaches 0 or the image size.
     */
    private void memorize() {
        // Store the previous crop correctly
        // Need this when one part of the crop box is beyond the image and then another part is as well
        if (cropRectBackup == null &&
                (cropRect.left == 0 || cropRect.top == 0 || cropRect.right == width || cropRect.bottom == height)) {
            cropRectBackup = new Rect(cropRect);
        }

        // If a previous rect is set, and the current rect is larger than the backup, throw the backup out
        if (cropRectBackup != null &&
                cropRect.width() > cropRectBackup.width() && cropRect.height() > cropRectBackup.height()) {
            cropRectBackup = null;
        }

        // Once the box touches no image edge, the stored size is no longer needed.
        if (cropRectBackup != null &&
                (cropRect.left != 0 && cropRect.top != 0 &&
                        cropRect.right != width && cropRect.bottom != height)) {
            cropRectBackup = null;
        }
    }

    /**
     * Clamps each side on its own to the scaled image without keeping the box size, so a box from
     * -20 to 76 becomes 0 to 76.
     */
    private void moveInBounds() {
        int left = cropRect.left,
                top = cropRect.top,
                right = cropRect.right,
                bottom = cropRect.bottom;

        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > width) {
            right = width;
        }
        if (bottom > height) {
            bottom = height;
        }
        cropRect.set(left, top, right, bottom);
    }

    /**
     * Centres the box on the touch point by shifting all four sides by the same offset. For a box
     * from (100,100) to (196,196), whose centre is (148,148), a touch at (160,150) gives (112,102)
     * to (208,198).
     */
    private void move(int x, int y) {
        int centerX = cropRect.left + Math.round((cropRect.right - cropRect.left) / 2f);
        int centerY = cropRect.top + Math.round((cropRect.bottom - cropRect.top) / 2f);
        int dx = x - centerX;
        int dy = y - centerY;
        int left = cropRect.left + dx,
                top = cropRect.top + dy,
                right = cropRect.right + dx,
                bottom = cropRect.bottom + dy;
        // The size from before the box is first moved past an edge is kept, so it can be regained.
        if (cropRectBackup == null && (left < 0 || top < 0 || right > width || bottom > height))
            cropRectBackup = new Rect(cropRect);

        // While a stored size exists and the box is squashed against an edge, that side stays
        // pinned and the other follows the finger, so moving away regrows the box. With a stored
        // width of 96 and the box from 0 to 60, an offset of 10 gives left 0 and right 70.
        if (cropRectBackup != null) {
            if (cropRect.left == 0 && Math.abs(cropRectBackup.width()) > Math.abs(right - left)) {
                left = 0;
            } else if (cropRect.right == width && Math.abs(cropRectBackup.width()) > Math.abs(right - left)) {
                right = width;
            }
            if (cropRect.top == 0 && Math.abs(cropRectBackup.height()) > Math.abs(top - bottom)) {
                top = 0;
            } else if (cropRect.bottom == height && Math.abs(cropRectBackup.height()) > Math.abs(top - bottom)) {
                bottom = height;
            }
        }

        cropRect.left = left;
        cropRect.top = top;
        cropRect.right = right;
        cropRect.bottom = bottom;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    public Paint getPaintEdge() {
        return paintEdge;
    }

    public Paint getPaintText() {
        return paintText;
    }

    /**
     * onDraw reads the first and last point of this list, so it needs at least one point.
     */
    public void setTheoBorder(List<Point> theoBorder) {
        this.theoBorder = theoBorder;
        haveTheoBorder = true;
    }

    /**
     * Either angle setter turns on the angle drawing; the other angle keeps its previous value, 0
     * after construction.
     */
    public void setContactAngle(double angle) {
        this.angle = angle;
        isAngleSet = true;
        IxvetroLogger.writeLine("DRVIEW", "Angle set");
    }

    public void setRightAngle(double angleR) {
        this.angleR = angleR;
        isAngleSet = true;
    }

    /**
     * Any non-zero mode draws the crop box, and only 1 also enables touch editing; no redraw is
     * requested here.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCropRect() {
        // Replaces the box with a 96-pixel square, the minimum edit size, centred on the scaled
        // image: for 1000 by 500 that gives (452,202) to (548,298). It reads the scaled width and
        // height, so the image should be scaled first.
        int offsetW = width / 2,
                offsetH = height / 2;
        cropRect = new Rect(offsetW - 48, offsetH - 48, offsetW + 48, offsetH + 48);
    }

    /**
     * Returns the live rectangle, which later touches keep changing.
     */
    public Rect getCropRect() {
        return cropRect;
    }
}
