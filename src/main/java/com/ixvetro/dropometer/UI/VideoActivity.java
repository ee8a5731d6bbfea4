/*
 * Plays a project's trial images as a slideshow at one image per second, with manual previous and
 * next steps and, in the TILTED build, a platform-angle readout. Trials are read from the
 * project's trial file and reversed. ImageManager keeps five decoded bitmaps in a ring around the
 * shown image and loads the rest on a single-thread executor. Each step moves within the ring on
 * the UI thread and queues the slot two ahead or behind for reloading. A step onto an image that
 * is still loading is counted and replayed when that load completes, while a Timer drives the
 * automatic forward steps.
 */
package com.ixvetro.dropometer.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.AngleDetector2;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoActivity extends AppCompatActivity {

    TextView platformAngle;
    private ArrayList<IndividualProjectDetail> trialArray;
    DrawingView photoView;

    TextView imageNameText;
    ImageButton previousButton, pausePlayButton, nextButton;
    private Project mProject;

    boolean predictionActivated;
    boolean playing = false;
    Timer timer;

    ImageManager imageManager;
    ExecutorService executor;

    Point initialLeft, initialRight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        photoView = findViewById(R.id.photoView);
        imageNameText = findViewById(R.id.imageNameText);
        previousButton = findViewById(R.id.previousButton);
        pausePlayButton = findViewById(R.id.pausePlayButton);
        nextButton = findViewById(R.id.nextButton);
        platformAngle = findViewById(R.id.platformAngle);

        predictionActivated = false;
        // One worker thread, so the initial fill and every preload task run one after another in
        // submission order and never overlap on the buffer.
        executor = Executors.newFixedThreadPool(1);

        Intent intent = getIntent();
        mProject = (Project) intent.getSerializableExtra("project");

        // The list is reversed after loading, so index 0 is the last entry in the order
        // getTrialArray returned.
        trialArray = TrialJSON.getTrialArray(new File(mProject.getTrialFilePath()));
        Collections.reverse(trialArray);

        imageManager = new ImageManager();
        imageManager.initialize();

        // This label uses trial 0's own trial number, while later steps show the 1-based list
        // position; reading index 0 here means the activity needs at least one trial.
        imageNameText.setText(String.format(Locale.getDefault(), "%s %d", mProject.getProjectName(), trialArray.get(0).getmTrialNumber()));
        imageNameText.setOnClickListener((View v) -> {
            Intent manipulationIntent = new Intent(getApplicationContext(), ImageManipulationActivity.class);

            manipulationIntent.putExtra("project", mProject);
            // currentImage is the list index of the shown image, so the editor opens the trial
            // currently on screen.
            manipulationIntent.putExtra("trial", trialArray.get(imageManager.currentImage));

            startActivity(manipulationIntent);
        });

        pausePlayButton.setOnClickListener((View v) -> {
            IxvetroLogger.writeLine("video", "Pause/play with playing: " + playing);
            // Pause cancels the Timer outright; play builds a new one through startPlayback, which
            // also sets playing back to true.
            if (playing) {
                pausePlayButton.setImageResource(android.R.drawable.ic_media_play);
                timer.cancel();
                playing = false;
            } else {
                pausePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                startPlayback();
            }
        });
        nextButton.setOnClickListener((View v) -> imageManager.nextImage());
        previousButton.setOnClickListener((View v) -> imageManager.previousImage());

        // The angle label is kept only in the TILTED build; showCurrentImage likewise computes
        // angles only in that build.
        if (BuildConfig.DROP != Config.TILTED) {
            platformAngle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // timer stays null until playback first starts, which happens at the end of initialize.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (imageManager == null) {
            imageManager = new ImageManager();
            imageManager.preload();
        }
    }

    /**
     * Any earlier timer is dropped and a new one fires after 1000 ms and every 1000 ms. At the last
     * image it keeps firing but no longer advances.
     */
    void startPlayback() {
        playing = true;
        if (timer != null) {
            timer.purge();
            timer = null;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The step is posted to the UI thread, where taps and replays change the buffer
                // position too.
                runOnUiThread(() -> imageManager.nextImageToEnd());
            }
        };
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Posted to the UI thread because showCurrentImage can run on the executor during initialize.
     */
    private void updatePlatformAngle(double angle) {
        this.runOnUiThread(() -> platformAngle.setText(String.format(Locale.getDefault(), "Platform angle: %.2f\u00ba", angle)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps a ring of BUFFER_SIZE bitmaps centred on the shown image: slot currentIndex + k (mod
     * 5) holds list image currentImage + k (mod trial count) for k from -2 to 2. Each step shifts
     * the centre by one slot and reloads the slot that has fallen out of the window on the far
     * side.
     */
    class ImageManager {

        private final int BUFFER_SIZE = 5;

        /**
         * Each pair is a decoded bitmap and the list index it was read from; showCurrentImage
         * takes the label and angle from that index, not from currentImage.
         */
        Pair<Bitmap, Integer>[] buffer = new Pair[BUFFER_SIZE];
        int currentIndex;

        int currentImage;
        /**
         * Steps requested while their target was still loading; onPreload replays them one per
         * finished load.
         */
        int previousWaiting;
        int nextWaiting;

        /**
         * Work items of (buffer slot, list index) for the preload worker; a concurrent queue
         * because steps add on the UI thread while the worker polls.
         */
        Queue<Pair<Integer, Integer>> preloading = new ConcurrentLinkedQueue<>();
        /**
         * List indices queued but not yet in their slot; entries are added and cleared only on the
         * UI thread.
         */
        SparseBooleanArray preloadingMap = new SparseBooleanArray();

        AlertDialog alertDialog;

        ImageManager() {
            AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.loading)
                    .setMessage(R.string.loading_video);
            alertDialog = builder.create();
        }

        /**
         * Runs entirely on the executor: it fills all five slots synchronously, shows slot 2 (list
         * image 0), and then starts playback.
         */
        void initialize() {
            executor.execute(() -> {
                showLoading();
                // Image indices wrap modulo the trial count, so short lists still fill every slot.
                // For example, with 3 trials the slots load images 1, 2, 0, 1, 2, and with 2 trials
                // images 0, 1, 0, 1, 0.
                buffer[0] = new Pair<>(ImageAnalyzer.readImage(trialArray.get((trialArray.size() - 2) % trialArray.size()).getmImagePath(), VideoActivity.this), (trialArray.size() - 2) % trialArray.size());
                buffer[1] = new Pair<>(ImageAnalyzer.readImage(trialArray.get((trialArray.size() - 1) % trialArray.size()).getmImagePath(), VideoActivity.this), trialArray.size() - 1);
                buffer[2] = new Pair<>(ImageAnalyzer.readImage(trialArray.get(0 % trialArray.size()).getmImagePath(), VideoActivity.this), 0);
                buffer[3] = new Pair<>(ImageAnalyzer.readImage(trialArray.get(1 % trialArray.size()).getmImagePath(), VideoActivity.this), 1 % trialArray.size());
                buffer[4] = new Pair<>(ImageAnalyzer.readImage(trialArray.get(2 % trialArray.size()).getmImagePath(), VideoActivity.this), 2 % trialArray.size());
                /*
                 * Image index | Buffer index
                 * size - 2 | 0
                 * size - 1 | 1
                 * 0 | 2
                 * 1 | 3
                 * 2 | 4
                 */
                currentImage = 0;
                // Slot 2 is the ring centre, matching list image 0 in the table above.
                currentIndex = 2;
                showCurrentImage();
                cancelLoading();
                startPlayback();
            });
        }

        /**
         * Advances one slot. If the image that belongs in the next slot is marked pending in
         * preloadingMap, the step is counted in nextWaiting and replayed by onPreload after a load
         * finishes.
         */
        void nextImage() {
            try {
                // Reads which list index the next slot holds before moving, because currentImage
                // is set from it after the move.
                Pair<Integer, Integer> nextSlot = new Pair<>((currentIndex + 1) % BUFFER_SIZE, buffer[(currentIndex + 1) % BUFFER_SIZE].second);
                // Defers when the next list image is still pending; with 10 trials at image 9 this
                // checks index 0, since manual stepping wraps around.
                if (preloadingMap.get((currentImage + 1) % trialArray.size(), false)) {
                    nextWaiting++;
                    showLoading();
                } else {
                    currentIndex = nextSlot.first;
                    showCurrentImage();
                    currentImage = nextSlot.second;
                    // Example with 10 trials: from slot 2, image 0, the step lands on slot 3,
                    // image 1, and queues slot 0 for image 3; slot 0 held image 8, which is now
                    // three behind.
                    preloading.add(new Pair<>((currentIndex + 2) % BUFFER_SIZE, (currentImage + 2) % trialArray.size()));
                    // Marks the index as pending until the preload worker has loaded it.
                    preloadingMap.append((currentImage + 2) % trialArray.size(), true);
                    preload();

                }
            } catch (Exception e) {
                IxvetroLogger.writeLine("video", "Error loading next image");
            }
        }

        /**
         * The timer's step stops at the last list index, whereas nextImage on its own wraps to
         * index 0.
         */
        void nextImageToEnd() {
            if (currentImage + 1 != trialArray.size()) {
                nextImage();
            }
        }

        void previousImage() {
            try {
                // mod keeps the slot non-negative: from slot 0 the previous slot is 4, where the %
                // operator alone gives -1.
                Pair<Integer, Integer> previousSlot = new Pair<>(mod((currentIndex - 1), BUFFER_SIZE), buffer[mod((currentIndex - 1), BUFFER_SIZE)].second);
                if (preloadingMap.get(mod((currentImage - 1), trialArray.size()), false)) {
                    previousWaiting++;
                    showLoading();
                } else {
                    currentIndex = previousSlot.first;
                    showCurrentImage();
                    currentImage = previousSlot.second;
                    // Mirror of nextImage: with 10 trials, stepping back from slot 2, image 0
                    // lands on slot 1, image 9, and queues slot 4 for image 7.
                    preloading.add(new Pair<>(mod((currentIndex - 2), BUFFER_SIZE), mod((currentImage - 2), trialArray.size())));
                    preloadingMap.append(mod((currentImage - 2), trialArray.size()), true);
                    IxvetroLogger.writeLine("video", String.format("Adding to preload v2: %d, %d", mod((currentIndex - 2), BUFFER_SIZE), mod((currentImage - 2), trialArray.size())));
                    preload();
                }
            } catch (Exception e) {
                IxvetroLogger.writeLine("video", "Error loading previous image");
                e.printStackTrace();
            }
        }

        /**
         * The dialog is posted to the UI thread because initialize calls these on the executor.
         */
        private void showLoading() {
            VideoActivity.this.runOnUiThread(() -> alertDialog.show());
        }

        private void cancelLoading() {
            VideoActivity.this.runOnUiThread(() -> alertDialog.dismiss());
        }

        /**
         * Each call submits one drain loop to the worker; because the worker is single-threaded, a
         * loop submitted after another may find the queue already drained and exit at once.
         */
        private synchronized void preload() {
            executor.execute(() -> {
                while (!preloading.isEmpty()) {
                    Pair<Integer, Integer> data = preloading.poll();
                    try {
                        // The old bitmap is recycled before its slot is replaced; showCurrentImage
                        // skips drawing a bitmap that is already recycled.
                        if (buffer[data.first].first != null) {
                            buffer[data.first].first.recycle();
                        }
                        buffer[data.first] = new Pair<>(ImageAnalyzer.readImage(trialArray.get(data.second).getmImagePath(), VideoActivity.this), data.second);
                        // Once the image is in its slot, the pending flag is cleared and a deferred
                        // step replayed on the UI thread.
                        VideoActivity.this.runOnUiThread(() -> {
                            preloadingMap.delete(data.second);
                            onPreload();
                        });
                    } catch (Exception e) {
                        IxvetroLogger.writeLine("video", "Error preloading");
                    }
                }
            });
        }

        /**
         * Replays at most one deferred step per completed load, forward steps first; a replayed
         * step can defer again and raise its counter if its target is still pending.
         */
        private void onPreload() {
            if (nextWaiting > 0) {
                nextWaiting--;
                nextImage();
            } else if (previousWaiting > 0) {
                previousWaiting--;
                previousImage();
            }
            // The loading dialog goes once no deferred step is left.
            if (nextWaiting == 0 && previousWaiting == 0)
                cancelLoading();
        }

        /**
         * The angle work runs on the calling thread, which is the executor during initialize and
         * the UI thread for later steps; only the view updates are posted.
         */
        void showCurrentImage() {
            if (BuildConfig.DROP == Config.TILTED) {
                double angle = trialArray.get(buffer[currentIndex].second).getSurfaceAngle();
                // A negative stored surface angle is replaced by one measured from the bitmap with
                // AngleDetector2.
                if (angle < 0)
                    angle = new AngleDetector2(buffer[currentIndex].first).getAngle();
                // Values below -1 are only logged; -1 and above reach the label.
                if (angle < -1)
                    IxvetroLogger.writeLine("Video", "angle=-1");
                else
                    updatePlatformAngle(angle);
            }
            // buffer[currentIndex] is read when the posted block runs, not when it is posted, so a
            // step taken in between changes which slot is drawn.
            VideoActivity.this.runOnUiThread(() -> {
                try {
                    if (!buffer[currentIndex].first.isRecycled()) {
                        photoView.setImage(buffer[currentIndex].first);
                        // The label shows the 1-based list position, so list index 0 appears as 1.
                        imageNameText.setText(String.format(Locale.getDefault(), "%s %d", mProject.getProjectName(), (buffer[currentIndex].second + 1)));
                    }
                } catch (Exception e) {
                    IxvetroLogger.writeLine("Video", "Error printing the image");
                }
            });
        }


        /**
         * Java's % keeps the dividend's sign, so a negative remainder is shifted by b: mod(-1, 5)
         * gives -1 + 5 = 4, and mod(-3, 10) gives 7.
         */
        int mod(int a, int b) {
            int result = a % b;
            if (result < 0) {
                result += b;
            }
            return result;
        }
    }
}
