/*
 * Loads the OpenCV native libraries when the class initializes, then offers static bitmap helpers:
 * a blur-and-mask cleanup, a fixed-threshold binarization, structured edge detection, and a reader
 * for TIFF, PNG and a header-plus-luma RAW format. RAW decoding parses a text header, builds a
 * gray NV21 frame and hands it to ImageDecoder. The resulting bitmap is saved beside the RAW as
 * TIFF on a shared two-thread pool, and the RAW is deleted once that save succeeds. readImage and
 * decodeRaw fall back to each other's extension, and the edge helpers read model.yml from the app
 * files directory.
 */
package com.ixvetro.libdropometer.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.renderscript.Allocation;

import androidx.annotation.NonNull;

import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.util.ImageDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.beyka.tiffbitmapfactory.TiffSaver;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.ximgproc.StructuredEdgeDetection;
import org.opencv.ximgproc.Ximgproc;

public class ImageAnalyzer {
    private static final String OPENCV_LIBRARY = "opencv_java3";
    private static final String CORE_LIBRARY = "opencv_core";
    private static final String IMGPROC_LIBRARY = "opencv_imgproc";
    private static final String CALIB3D_LIBRARY = "opencv_calib3d";
    private static final String DNN_LIBRARY = "opencv_dnn";
    private static final String FEATURES2D_LIBRARY = "opencv_features2d";
    private static final String FLANN_LIBRARY = "opencv_flann";
    private static final String HIGHGUI_LIBRARY = "opencv_highgui";
    private static final String IMGCODECS_LIBRARY = "opencv_imgcodecs";
    private static final String JAVA4_LIBRARY = "opencv_java4";
    private static final String ML_LIBRARY = "opencv_ml";
    private static final String OBJDETECT_LIBRARY = "opencv_objdetect";
    private static final String PHOTO_LIBRARY = "opencv_photo";
    private static final String SHAPE_LIBRARY = "opencv_shape";
    private static final String SUPERRES_LIBRARY = "opencv_superres";
    private static final String VIDEO_LIBRARY = "opencv_video";
    private static final String VIDEOIO_LIBRARY = "opencv_videoio";
    private static final String VIDEOSTAB_LIBRARY = "opencv_videostab";
    private static final String XIMGPROC_LIBRARY = "opencv_ximgproc";
    /**
     * Shared by every decodeRaw call; with two threads, further TIFF saves wait in the queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(2);

    static {
        // Libraries load in list order; the first UnsatisfiedLinkError skips all later ones,
        // ximgproc included, and is only logged, so OpenCV calls then fail at use. A false
        // initDebug result is likewise only logged.
        try {
            System.loadLibrary(OPENCV_LIBRARY);
            System.loadLibrary(CALIB3D_LIBRARY);
            System.loadLibrary(CORE_LIBRARY);
            System.loadLibrary(DNN_LIBRARY);
            System.loadLibrary(FEATURES2D_LIBRARY);
            System.loadLibrary(FLANN_LIBRARY);
            System.loadLibrary(HIGHGUI_LIBRARY);
            System.loadLibrary(IMGCODECS_LIBRARY);
            System.loadLibrary(IMGPROC_LIBRARY);
            System.loadLibrary(JAVA4_LIBRARY);
            System.loadLibrary(ML_LIBRARY);
            System.loadLibrary(OBJDETECT_LIBRARY);
            System.loadLibrary(PHOTO_LIBRARY);
            System.loadLibrary(SHAPE_LIBRARY);
            System.loadLibrary(SUPERRES_LIBRARY);
            System.loadLibrary(VIDEO_LIBRARY);
            System.loadLibrary(VIDEOIO_LIBRARY);
            System.loadLibrary(VIDEOSTAB_LIBRARY);
            boolean success = OpenCVLoader.initDebug();
            if (!success)
                IxvetroLogger.writeLine("OpenCV", "OpenCV initialization failed");
            System.loadLibrary(XIMGPROC_LIBRARY);

        } catch (UnsatisfiedLinkError ule) {
            IxvetroLogger.writeLine("JNIWrapper", "Could not load native library: " + ule.getMessage());
        }
    }


    /**
     * Blurs the image, marks pixels whose blurred gray value is below 75, closes that mask with a
     * 25-pixel ellipse to fill gaps, then zeroes the colour channels of the marked areas and keeps
     * the blurred values elsewhere. Returns null when the native code is missing.
     */
    public static Bitmap preprocessImage(Bitmap b) {
        Mat drop;

        // Creating the first Mat is where missing native libraries surface as
        // UnsatisfiedLinkError.
        try {
            drop = new Mat();
        } catch (UnsatisfiedLinkError ule) {
            IxvetroLogger.writeLine("ImageAnalyzer", "Unsatisfied link error: " + ule.getMessage());
            return null;
        }

        Bitmap res = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.bitmapToMat(b, drop);

        Mat blurred = new Mat();
        Imgproc.GaussianBlur(drop, blurred, new Size(9, 9), 0);

        Mat gray = new Mat(); // grayscale image
        Imgproc.cvtColor(blurred, gray, Imgproc.COLOR_RGBA2GRAY);

        Mat inv_gray = new Mat(); // inverted grayscale image
        Core.bitwise_not(gray, inv_gray);

        Mat mask = new Mat();
        // THRESH_BINARY writes 255 where inv_gray exceeds 180, that is where gray is under 75;
        // e.g. gray 60 inverts to 195 and is marked.
        Imgproc.threshold(inv_gray, mask, 180, 255.0, Imgproc.THRESH_BINARY);

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(25, 25));
        Mat closedMask = new Mat();
        Imgproc.morphologyEx(mask, closedMask, Imgproc.MORPH_CLOSE, kernel);

        Mat closedMaskRgba = new Mat();
        Imgproc.cvtColor(closedMask, closedMaskRgba, Imgproc.COLOR_GRAY2RGBA);

        Mat maskAdapted = new Mat();
        // Inverting turns the mask into 0 over dark areas and 255 elsewhere, so the AND below
        // keeps blurred values only outside them.
        Core.bitwise_not(closedMaskRgba, maskAdapted);

        Mat segm = new Mat();
        Core.bitwise_and(blurred, maskAdapted, segm);

        Utils.matToBitmap(segm, res);

        // Mat memory is native, so each intermediate is released explicitly; only the returned
        // bitmap outlives the call.
        gray.release();
        inv_gray.release();
        mask.release();
        kernel.release();
        closedMask.release();
        closedMaskRgba.release();
        maskAdapted.release();
        segm.release();
        drop.release();
        blurred.release();

        return res;
    }


    /**
     * Thresholds every RGBA channel on its own at 70: values above 70 become 255 and the rest 0,
     * so a pixel (100, 50, 200) turns into (255, 0, 255) and opaque alpha stays 255.
     */
    public static Bitmap binarize(Bitmap b) {
        Mat m = new Mat();
        Mat binary = new Mat();

        Utils.bitmapToMat(b, m);
        Imgproc.threshold(m, binary, 70, 255.0, Imgproc.THRESH_BINARY);


        Bitmap res = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(binary, res);

        m.release();
        binary.release();


        return res;
    }


    /**
     * Picks the decoder by a case-insensitive substring match on the path and returns null for any
     * other extension. The fallback calls replace the extension whatever its case.
     */
    public static Bitmap readImage(@NonNull String path, @NonNull Context c) {
        Bitmap b = null;

        if (path.toLowerCase().contains(".TIFF".toLowerCase())) {
            final TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            options.inAvailableMemory = 40000000; // limit your available memory
            b = TiffBitmapFactory.decodeFile(new File(path), options);
            // A RAW file is replaced by its TIFF once the background save in decodeRaw finishes,
            // so either name may exist and each branch retries the other.
            if (b == null)
                b = decodeRaw(path.replaceAll("(?i)\\.TIFF", ".RAW"), c);
        } else if (path.toLowerCase().contains(".PNG".toLowerCase())) {
            b = BitmapFactory.decodeFile(path);
        } else if (path.toLowerCase().contains(".RAW".toLowerCase())) {
            b = decodeRaw(path, c);
            if (b == null)
                b = readImage(path.replaceAll("(?i)\\.RAW", ".TIFF"), c);
        } else {
            IxvetroLogger.writeLine("Image decoder", "Wrong extension: " + path);
        }

        return b;
    }


    /**
     * Reads a RAW file made of four text lines, the first only counted toward the header length,
     * then width#height, a crop rect and an interest rect as left#top#right#bottom, followed by
     * width*height luma bytes. Returns null on a missing file, too few fields or any exception.
     */
    private static Bitmap decodeRaw(@NonNull String path, Context c) {

        Bitmap b = null;
        Rect cropRect = null, intAreaRect = null;
        File imageFile;
        IxvetroLogger.writeLine("IMAGEAnalyzer", "Converting "+path);

        try {
            imageFile = new File(path);
            if (!imageFile.exists()) {
                IxvetroLogger.writeLine("IMAGEAnalyzer", "File does not exists: " + imageFile);
                return b;
            }

            IxvetroLogger.writeLine("IMAGEAnalyzer", "Saving image: " + imageFile);


            FileReader fr = new FileReader(imageFile);
            BufferedReader br = new BufferedReader(fr);
            String buffer;

            buffer = br.readLine();
            // Header length is counted in bytes of the default charset; the +4 below adds one byte
            // per stripped line terminator, so lines of 1, 7, 11 and 11 bytes give 34 bytes to
            // skip.
            int headerOffset = buffer.getBytes().length;
            buffer = br.readLine();
            headerOffset += buffer.getBytes().length;
            String[] imageSize = buffer.split("#");

            buffer = br.readLine();
            headerOffset += buffer.getBytes().length;
            String[] cropArea = buffer.split("#");

            buffer = br.readLine();
            headerOffset += buffer.getBytes().length;
            String[] interestArea = buffer.split("#");
            headerOffset += 4;
            fr.close();

            // Too few '#' fields return null here; non-numeric fields throw and reach the outer
            // catch, which also returns null.
            if (imageSize.length < 2 || cropArea.length < 4 || interestArea.length < 4)
                return b;

            int imageWidth = Integer.parseInt(imageSize[0]);
            int imageHeight = Integer.parseInt(imageSize[1]);

            cropRect = new Rect(Integer.parseInt(cropArea[0]), Integer.parseInt(cropArea[1]), Integer.parseInt(cropArea[2]), Integer.parseInt(cropArea[3]));
            intAreaRect = new Rect(Integer.parseInt(interestArea[0]), Integer.parseInt(interestArea[1]), Integer.parseInt(interestArea[2]), Integer.parseInt(interestArea[3]));

            // A fresh byte stream rereads the header so that the luma read starts right after it.
            byte[] imageMetadata = new byte[headerOffset];
            FileInputStream fis = new FileInputStream(imageFile);
            int headerRead = fis.read(imageMetadata);

            byte[] luma = new byte[imageWidth * imageHeight];
            byte[] chroma = new byte[imageWidth * imageHeight / 2 - 1];

            int lumaRead = fis.read(luma);

            // read returns -1 only at end of stream, so this catches a file that ends before the
            // header or the luma.
            if (headerRead < 0 || lumaRead < 0) {
                IxvetroLogger.writeLine("IMAGEAnalyzer", "Read failed. Data1: " + headerRead + " Data2: " + lumaRead);
                return null;
            }

            fis.close();

            // -128 as a signed byte is 0x80, the neutral chroma value, so the frame has no colour;
            // one array therefore serves as both U and V.
            for (int i = 0; i < imageWidth * imageHeight / 2 - 1; i++) {
                chroma[i] = -128;
            }

            ByteBuffer yByte = ByteBuffer.wrap(luma);
            ByteBuffer uByte = ByteBuffer.wrap(chroma);
            ByteBuffer vByte = ByteBuffer.wrap(chroma);

            byte[] NV21array = ImageDecoder.toNV21(yByte, uByte, vByte, imageWidth, imageHeight);


            Allocation bmpAlloc = ImageDecoder.NV21ToZoomCrop(NV21array, imageWidth, imageHeight, cropRect, c);
            b = ImageDecoder.Allocation2SaveReadyTiff(bmpAlloc, imageWidth, imageHeight, intAreaRect, c);

            // b is reassigned above, so the lambda needs this effectively final copy; the caller
            // receives the same bitmap the background task is still saving.
            Bitmap savedBitmap = b;
            // Save the decoded image as TIFF in the background and delete the RAW file on success
            executorService.execute(() -> {
                boolean deleteRaw = false;
                try {
                    IxvetroLogger.writeLine("IMAGEAnalyzer", "executor running");

                    if (savedBitmap == null)
                        IxvetroLogger.writeLine("IMAGEAnalyzer", "executor b is null running");

                    // Same case-insensitive swap readImage uses, so the TIFF lands where its
                    // fallback looks.
                    File f = new File(imageFile.getAbsolutePath().replaceAll("(?i)\\.RAW", ".TIFF"));
                    TiffSaver.SaveOptions options = new TiffSaver.SaveOptions();
                    options.compressionScheme = CompressionScheme.LZW;
                    options.author = "Example Meter";
                    options.copyright = "Example Labs all right reserved";
                    boolean res = TiffSaver.saveBitmap(f, savedBitmap, options);
                    IxvetroLogger.writeLine("IMAGEAnalyzer", "Deleting raw: " + path);
                    // The RAW is deleted in finally only when the save reported success and the
                    // TIFF exists; any exception leaves it in place.
                    if (res && f.exists())
                        deleteRaw = true;
                    else
                        IxvetroLogger.writeLine("IMAGEAnalyzer", "Error creating image TIFF ");

                } catch (Exception e) {
                    IxvetroLogger.writeLine("IMAGEAnalyzer", "Error creating image: " + e.getMessage());
                    IxvetroLogger.writeLine("Image analyzer: ", "Error creating image");
                } finally {
                    if (deleteRaw)
                        imageFile.delete();
                }
            });


            return b;
        } catch (Exception e) {
            IxvetroLogger.writeLine("FileHandler", "Exception: " + e.getMessage());
            IxvetroLogger.writeLine("IMAGEAnalyzer", "Error saving image: " + e.getMessage());
            return null;
        }
    }



    /**
     * Converts RGBA to RGB floats in 0..1 for the structured edge model, then scales the edge map
     * back to 0..255 bytes for the returned bitmap.
     */
    public static Bitmap getStructuredBitmap(Context c, Bitmap b) {

        Mat img = new Mat();
        Utils.bitmapToMat(b, img);
        Mat edges = new Mat(img.size(), CvType.CV_8UC1);
        Imgproc.cvtColor( img, img, Imgproc.COLOR_RGBA2RGB);
        img.convertTo(img, CvType.CV_32F, 1.0 / 255.0);

        // The model is read from model.yml in the app files directory on every call; writeToFile
        // writes that same file.
        StructuredEdgeDetection pDollar = Ximgproc.createStructuredEdgeDetection(c.getFilesDir().getPath() + "/model.yml");


        pDollar.detectEdges(img, edges);
        edges.convertTo(edges, CvType.CV_8UC1, 255);


        Bitmap resultBitmap = Bitmap.createBitmap(edges.cols(), edges.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(edges, resultBitmap);

        return resultBitmap;
    }

    /**
     * Runs the same edge detection and traces contours on the 8-bit edge map; findContours treats
     * every nonzero pixel as foreground, so faint edges count too.
     */
    public static List<MatOfPoint> getStructuredEdges(Context c, Bitmap b) {
        Mat img = new Mat();
        Utils.bitmapToMat(b, img);

        StructuredEdgeDetection pDollar = Ximgproc.createStructuredEdgeDetection(c.getFilesDir().getPath() + "/model.yml");
        Mat src = new Mat();
        Imgproc.cvtColor(img, img, Imgproc.COLOR_RGBA2RGB);
        img.convertTo(src, CvType.CV_32F, 1.0 / 255.0);
        Mat edges = new Mat(src.size(), src.type());

        pDollar.detectEdges(src, edges);

        Mat output = new Mat();
        edges.convertTo(output, CvType.CV_8UC1, 255);

        List<MatOfPoint> edgesFound = new ArrayList<>();

        // RETR_TREE builds the full nesting hierarchy but it goes into a discarded Mat;
        // CHAIN_APPROX_SIMPLE keeps only the end points of straight runs.
        Imgproc.findContours(output, edgesFound, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        return edgesFound;
    }

    /**
     * Decodes the stream as UTF-8 in 2048-character chunks; the stream is closed in finally even
     * when reading fails.
     */
    private static String convertStreamToString(InputStream inputStream) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        return writer.toString();
    }

    /**
     * MODE_PRIVATE replaces any existing model.yml; write errors are logged and not rethrown.
     */
    private static void writeToFile(Context c, String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c.openFileOutput("model.yml", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            IxvetroLogger.writeLine("Exception", "File write failed: " + e.toString());
        }
    }
}
