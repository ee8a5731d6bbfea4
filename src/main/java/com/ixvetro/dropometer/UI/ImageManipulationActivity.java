package com.ixvetro.dropometer.UI;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ixvetro.dropometer.UI.adapters.DrawingViewAdapter;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.PhysicData;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.service.OnResultCallback;
import com.ixvetro.libdropometer.service.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows one trial's image with the project's working line and its two contact markers. Dragging
 * the line moves it up or down, dragging a marker moves it along the line; each move is stored in
 * the project. The menu recalculates the trial with them, drawing the theoretical profile that
 * comes back, and shares the image as a PNG.
 */
public class ImageManipulationActivity extends AppCompatActivity {

    private static final int NONE = 0, LINE = 1, LEFT_MARKER = 2, RIGHT_MARKER = 3;

    private Project mProject;
    private IndividualProjectDetail mTrial;
    private DrawingViewAdapter adapter;
    private TaskManager mTaskManager;
    private Bitmap image;

    /**
     * The working line's y at the image's left and right edges and the markers' x, all in the
     * view's coordinates, as the DrawingView draws them.
     */
    private int lineL, lineR, leftPoint, rightPoint;
    private int dragging = NONE;
    private int lastY;

    private final OnResultCallback resultCallback = new OnResultCallback() {
        @Override
        public void onCalculationResult(PhysicData pd, int error, List<Point> error_profile) {
            runOnUiThread(() -> {
                if (pd != null && pd.getTheoreticalShape() != null && !pd.getTheoreticalShape().isEmpty()) {
                    DrawingView view = adapter.getDrawingView(0);
                    view.setTheoBorder(pd.getTheoreticalShape());
                    view.invalidate();
                } else if (error != OK && error != OK_CAPILLARY) {
                    Toast.makeText(ImageManipulationActivity.this, IndividualProjectDetailActivity.errorMessage(ImageManipulationActivity.this, error), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onAnalyzeResult(Bitmap origin, int error, double value) {
        }

        @Override
        public void onNewResult() {
        }

        @Override
        public void onTaskAdded() {
        }
    };

    private final View.OnTouchListener touchListener = (View v, MotionEvent event) -> {
        DrawingView view = (DrawingView) v;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A marker is taken near its place on the line, the line anywhere near it.
                if (Util.isNearPoint(x, leftPoint) && Util.isNearPoint(y, Util.solveY(leftPoint, 0, view.width, lineL, lineR))) {
                    dragging = LEFT_MARKER;
                } else if (Util.isNearPoint(x, rightPoint) && Util.isNearPoint(y, Util.solveY(rightPoint, 0, view.width, lineL, lineR))) {
                    dragging = RIGHT_MARKER;
                } else if (Util.isNearPoint(y, Util.solveY(x, 0, view.width, lineL, lineR))) {
                    dragging = LINE;
                } else {
                    dragging = NONE;
                }
                lastY = y;
                // The pager must not take a drag of the line for a swipe.
                view.disallowIntercept(dragging != NONE);
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == LEFT_MARKER) {
                    leftPoint = x;
                } else if (dragging == RIGHT_MARKER) {
                    rightPoint = x;
                } else if (dragging == LINE) {
                    lineL += y - lastY;
                    lineR += y - lastY;
                    lastY = y;
                }
                showLine(view);
                return dragging != NONE;
            case MotionEvent.ACTION_UP:
                if (dragging != NONE) {
                    storeLine(view);
                }
                dragging = NONE;
                return true;
            default:
                return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_manipulation);
        setSupportActionBar(findViewById(R.id.manipulationToolbar));

        mProject = (Project) getIntent().getSerializableExtra("project");
        mTrial = (IndividualProjectDetail) getIntent().getSerializableExtra("trial");
        setTitle(String.format(Locale.getDefault(), "%s %d", mProject.getProjectName(), mTrial.getmTrialNumber()));

        ArrayList<IndividualProjectDetail> shown = new ArrayList<>();
        shown.add(mTrial);
        adapter = new DrawingViewAdapter(this, shown, touchListener, 0);
        ViewPager pager = findViewById(R.id.drawingPager);
        pager.setAdapter(adapter);

        mTaskManager = TaskManager.getTaskManager(this);
        image = ImageAnalyzer.readImage(mTrial.getmImagePath(), this);
        // The pager makes its page when it is laid out, and an image set before goes to a
        // placeholder.
        pager.post(this::showImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service holds one callback; the trials screen takes it back when it resumes.
        mTaskManager.setOnResultCallback(resultCallback);
    }

    /**
     * Sets the image and places the line and markers. The view scales the image to its canvas at
     * its first draw; given its size now it scales at once, so the project's image coordinates can
     * be turned into the view's.
     */
    private void showImage() {
        DrawingView view = adapter.getDrawingView(0);
        view.maxWidth = view.getWidth();
        view.maxHeight = view.getHeight();
        view.setImage(image);

        int yL = mProject.getLineL(), yR = mProject.getLineR(), xL = mProject.getInitialL(), xR = mProject.getInitialR();
        // Never placed: on the trial's measured contact points, or else across the upper quarter.
        if (mProject.getLine() < 0) {
            boolean measured = mTrial.getLeftContactPointX() >= 0 && mTrial.getRightContactPointX() >= 0;
            yL = measured ? mTrial.getLeftContactPointY() : image.getHeight() / 4;
            yR = measured ? mTrial.getRightContactPointY() : image.getHeight() / 4;
            xL = measured ? mTrial.getLeftContactPointX() : image.getWidth() / 3;
            xR = measured ? mTrial.getRightContactPointX() : image.getWidth() * 2 / 3;
        }
        leftPoint = (int) (xL / view.ratioW);
        rightPoint = (int) (xR / view.ratioW);
        // The line through both markers, extended to the image's edges.
        int left = (int) (yL / view.ratioH), right = (int) (yR / view.ratioH);
        lineL = Util.solveY(0, leftPoint, rightPoint, left, right);
        lineR = Util.solveY(view.width, leftPoint, rightPoint, left, right);
        showLine(view);
    }

    private void showLine(DrawingView view) {
        view.setLine(lineL, lineR);
        view.setLeftPoint(leftPoint);
        view.setRightPoint(rightPoint);
        view.invalidate();
    }

    /**
     * Stores the line and the markers in image coordinates: lineL/lineR are the rows of the line
     * at the left and right marker, line is lineL as Project's constructors take it,
     * initialL/initialR are the markers' columns.
     */
    private void storeLine(DrawingView view) {
        int yL = Util.solveY(leftPoint, 0, view.width, lineL, lineR);
        int yR = Util.solveY(rightPoint, 0, view.width, lineL, lineR);
        mProject.setLineL((int) (yL * view.ratioH));
        mProject.setLineR((int) (yR * view.ratioH));
        mProject.setLine(mProject.getLineL());
        mProject.setInitialL((int) (leftPoint * view.ratioW));
        mProject.setInitialR((int) (rightPoint * view.ratioW));
        mProject.writeJSON();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_manipulation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.manipulationRecalculate) {
            // true: the edge detection starts from the stored line and markers.
            mTaskManager.addCalculationTask(mProject, mTrial, null, true);
        } else if (item.getItemId() == R.id.manipulationShare) {
            share();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Util.share sends a PNG, and the trial's image is a TIFF: it is written as a PNG in the app's
     * files first.
     */
    private void share() {
        String name = new File(mTrial.getmImagePath()).getName().replaceAll("\\.[^.]*$", "");
        File png = new File(getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            IxvetroLogger.writeLine("ImageManipulation", "Error writing the image: " + e.getMessage());
            return;
        }
        Util.share(png.getAbsolutePath(), this);
    }
}
