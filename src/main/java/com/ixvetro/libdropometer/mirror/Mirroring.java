/*
 * Streams the device screen to one TCP client on port 8080. The constructor starts a server thread
 * that waits for a client; once one connects, it asks the activity for screen-capture permission.
 * The activity must pass that result to onResult, which starts a MediaProjection that renders into
 * a 1080x1920 ImageReader. Each new image is either given to a one-thread pool or acquired and
 * dropped. A pool task turns the image into a JPEG and writes it as Base64 lines, followed by a
 * "!" line. The fields client, out, sending and closing are shared by the server thread, the image
 * listener and the pool thread, and stop() resets them.
 */
package com.ixvetro.libdropometer.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.ixvetro.libdropometer.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Mirroring {
    private static final String TAG = "Mirror";
    /**
     * Request code for the capture-permission intent; the host activity must forward the matching
     * result to onResult.
     */
    public static final int REQUEST_CODE = 999;
    /**
     * The capture size is fixed whatever the real screen is, and ImageSender uses the width to
     * work out row padding.
     */
    private static final int DISPLAY_WIDTH = 1080, DISPLAY_HEIGHT = 1920;
    private MediaProjectionManager projectionManager;

    private MirrorCallback callback;

    //Projection capture code
    private MediaProjection mediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private int mScreenDensity;

    private ImageReader imageReader;

    //Streaming image code
    private ServerSocket serverSocket;
    /**
     * The single connected client; while it is null the server thread accepts again and the image
     * listener drops frames.
     */
    private Socket client;
    Activity activity;
    /**
     * Created on the first send or on stop, and set back to null when the client is dropped, so
     * the next client gets a new writer.
     */
    BufferedWriter out = null;
    private Thread serverThread = null;
    private ExecutorService pool; //Threadpool, it is executed in the ImageAvaliableListener and its size is 1
    private boolean sending; //Flag used to determinate if there is an thread creating and sending and imaged
    private boolean closing = false; //Closing flag
    /**
     * Time of the last frame that shouldSendNewFrame accepted; it starts at construction.
     */
    private long timer;
    /**
     * With 15, the minimum gap between frames is 1000 / 15 = 66 ms, by integer division.
     */
    private int maxFPS = 15;

    /**
     * Class used to deploy the service to stream the images
     */
    class ServerThread implements Runnable {
        @Override
        public void run() {
            client = null;

            try {
                //Create the server socket
                serverSocket = new ServerSocket(8080);
            } catch (IOException ex) {
                IxvetroLogger.writeLine(TAG, "Error creating socket");
                if(callback != null) callback.onError(activity.getString(R.string.err_creating_mirror));
            }

            // The loop ends once stop() sets closing or the thread's interrupt flag is set.
            while (!Thread.currentThread().isInterrupted() && !closing) {
                try {
                    // Thread.sleep clears the interrupt flag when it throws, so an interrupt from
                    // stop() during a sleep is lost and the loop exits through closing instead.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    IxvetroLogger.writeLine(TAG, "Error sleeping");
                }
                // If creating the socket failed, serverSocket stays null, so every pass takes the
                // else branch and reports a connection error.
                if (client == null && serverSocket != null) {
                    try {
                        if(!serverSocket.isClosed()) {
                            IxvetroLogger.writeLine(TAG, "Waiting for client");
                            // accept blocks until a client arrives; when stop() closes the socket,
                            // accept throws, and the catch below ends the loop.
                            client = serverSocket.accept();
                            if (projectionManager != null) {
                                // Permission is requested only after a client connects, and
                                // capture starts only when onResult receives the result.
                                activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
                            }
                            IxvetroLogger.writeLine(TAG, "Client connected");
                        }
                    } catch (Exception e) {
                        IxvetroLogger.writeLine(TAG, "Exception connecting: " + e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // A client is already connected here (the thread just waits), or there is no
                    // server socket (an error is reported).
                    if(callback != null && client == null) callback.onError(activity.getString(R.string.err_connecting_client));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        IxvetroLogger.writeLine(TAG, "Error sleeping");
                    }
                }
            }
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stores the screen density for the virtual display, then starts listening for a client at
     * once.
     */
    public Mirroring(Activity main) {
        activity = main;

        //Calculate the screen density, needed for screen mirroring
        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mScreenDensity = metrics.densityDpi;

        projectionManager = (MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        serverThread = new Thread(new ServerThread());
        serverThread.start();
        pool = Executors.newFixedThreadPool(1);

        sending = false;
        closing = false;

        timer = System.currentTimeMillis();
    }

    /**
     * Later permission requests and error strings use the activity set here.
     */
    public void setActivity(Activity a){ activity = a;}

    public void setCallback(MirrorCallback c){ callback = c; }

    /**
     * Sets closing first so the server loop exits, tells the client "#Disconnect#", closes both
     * sockets, then releases the virtual display and the projection.
     */
    public void stop() {
        IxvetroLogger.writeLine(TAG, "Stopping");
        closing = true;
        if (client != null) {
            try {
                if(out == null) out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
                out.write("#Disconnect#" + "\n");
                out.flush();
            } catch (Exception e) {
                IxvetroLogger.writeLine(TAG, "Error sending disconnection");
            } finally {
                try {
                    client.close();
                } catch (IOException e) {
                    IxvetroLogger.writeLine(TAG, "Error closing the client");
                }
            }
        }

        if (serverSocket != null) {
            IxvetroLogger.writeLine(TAG, "closing server");
            try {
                serverThread.interrupt();
                // Closing the socket unblocks a pending accept in the server thread.
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                IxvetroLogger.writeLine(TAG, "Error stopping and closing the socket");
            }
        }
        client = null;
        out = null;
        sending = false;
        if (mVirtualDisplay != null) mVirtualDisplay.release();
        destroyMediaProjection();
    }

    /**
     * Only RESULT_OK starts capture; any other result reports a permission error through the
     * callback.
     */
    public void onResult(int resultCode, Intent resultData) {
        IxvetroLogger.writeLine(TAG, "Calling on result");
        if (projectionManager != null && resultCode == Activity.RESULT_OK) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            mediaProjection.registerCallback(projectionCallback, null);

            // Up to 50 images can be queued before the listener must acquire them.
            imageReader = ImageReader.newInstance(DISPLAY_WIDTH, DISPLAY_HEIGHT, PixelFormat.RGBA_8888, 50);
            imageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);

            // The display uses half the real density, for example 480 dpi gives 240, and
            // AUTO_MIRROR makes it show the default screen's content.
            mVirtualDisplay = mediaProjection.createVirtualDisplay("screen",
                    DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity / 2,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null, null);
            IxvetroLogger.writeLine(TAG, "Mirror is working!!!");

        } else {
            if(callback != null) callback.onError(activity.getString(R.string.err_creating_mirror_permission));
            IxvetroLogger.writeLine(TAG, "Error creating mirror");
        }
    }

    /**
     * onStop only calls super; the instance exists so it can be registered and later unregistered.
     */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
        }
    };

    /**
     * Calling it again does nothing, because mediaProjection is null after the first call.
     */
    private void destroyMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Frame format: Base64 lines, each ending in a newline, then a line holding only "!". On an
     * IOException the client is closed and the projection is stopped. Clearing client lets the
     * server thread accept a new client and request permission again.
     */
    private void sendBitmap(ByteArrayOutputStream os_bitmap) {
        if (this.client != null) {

            try {
                if(out == null) out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
                String encoded_bitmap = Base64.encodeToString(os_bitmap.toByteArray(), Base64.DEFAULT);
                // Removes the final newline that Base64.DEFAULT adds, so the split yields only the
                // wrapped data lines.
                encoded_bitmap = encoded_bitmap.substring(0,encoded_bitmap.length() - 1);
                String[] encoded_bitmap_splitted = encoded_bitmap.split("\n");
                for (String s : encoded_bitmap_splitted) {
                    out.write(s + "\n");
                }
                out.write("!" + "\n");
                out.flush();

            } catch (IOException e) {
                try {
                    IxvetroLogger.writeLine(TAG,"Client disconnected");
                    client.close();
                } catch (Exception exe){
                    IxvetroLogger.writeLine(TAG,"Friendly client disconnection went wrong");
                } finally {
                    destroyMediaProjection();
                    this.client = null;
                    this.out = null;
                }
            }
        }
    }

    /**
     * Runs on the pool thread and converts one queued image into a JPEG for the client.
     */
    class ImageSender implements Runnable {
        ImageReader reader;

        ImageSender(ImageReader reader){this.reader = reader;}

        @Override
        public void run() {
            if (Mirroring.this.client != null) {
                try {
                    Image img = reader.acquireNextImage();
                    if (img != null) {
                        Image.Plane[] planes = img.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();

                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows can be wider than the image. With pixelStride 4 and rowStride 4352,
                        // padding is 4352 - 4320 = 32 bytes, so the bitmap is 1080 + 8 = 1088
                        // pixels wide.
                        int rowPadding = rowStride - pixelStride * DISPLAY_WIDTH;

                        Bitmap bitmap = Bitmap.createBitmap(DISPLAY_WIDTH + rowPadding / pixelStride, DISPLAY_HEIGHT, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        // Closing the image right after the copy frees its slot in the reader's
                        // queue.
                        img.close();

                        ByteArrayOutputStream os_bitmap = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os_bitmap);
                        sendBitmap(os_bitmap);
                    }
                } catch (Exception ex) {
                    IxvetroLogger.writeLine(TAG,"Error adquiring image " + ex.getMessage());
                } finally {
                    // Clearing sending even on failure lets the listener schedule the next frame.
                    Mirroring.this.sending = false;
                }
            }
        }
    }

    /**
     * Each image is either scheduled for sending or dropped, so the reader's queue does not fill.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            //Send the image to the client
            if (pool != null && !pool.isShutdown() && !pool.isTerminated()) {
                // shouldSendNewFrame is checked last, so the timer moves on only when a client is
                // present and no send is running.
                if ((client != null) && (!sending) && (shouldSendNewFrame())) {
                    sending = true;
                    pool.execute(new ImageSender(imageReader));
                } else {
                    // Frames that are not sent must still be acquired and closed, or the reader
                    // stops delivering images.
                    Image img = imageReader.acquireNextImage();
                    if (img != null)
                        img.close();
                }
            }
        }
    }

    /**
     * Example: with timer 1000 and now 1080, 80 > 66, so it returns true, logs 1000 / 80 = 12 fps,
     * and sets timer to 1080.
     */
    private synchronized boolean shouldSendNewFrame() {
        long now = System.currentTimeMillis();
        boolean res = false;
        if (now - timer > 1000 / (maxFPS)) {
            res = true;
            IxvetroLogger.writeLine(TAG,"Real fps: "+(1000 / (now - timer)));
            timer = now;
        }
        return res;
    }

    /**
     * Logs the rate since the last accepted frame without moving the timer.
     */
    synchronized void logFPS() {
        long now = System.currentTimeMillis();
        IxvetroLogger.writeLine(TAG,"FPS: "+ (1000 / (now - timer)));
    }

    /**
     * Receives localized error strings on the thread that hit the error, which may be the server
     * thread or the caller of onResult.
     */
    interface MirrorCallback {
        void onError(String msg);
    }
}
