/*
 * Provides static helpers for plane geometry on tracked points and for writing trial images into a
 * project folder. getRotationCenter calls calculateBisector twice and solves the two line
 * equations, and predictPoint rotates a point about that centre. On the file side, createImageFile
 * reserves the files and records their paths on the trial; saveFile then writes the bitmap,
 * records the trial and builds the thumbnail through createThumbnail and toGrayscale.
 */
package com.ixvetro.libdropometer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.ThumbnailUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.TiffSaver;

public class Util {
    public static final DateFormat PROJECT_DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    public static final String PROJECT = "project";
    public static final String TRIAL = "trial";
    public static final String TAG = "UTIL";
    public static final String ACCOUNT_KEY = "account";
    public static final String PATH_KEY = "path";
    public static final String PROJECT_KEY = "project";
    public static final String DEFAULT_IMAGE_CALIBRATOR_VALUE = "5.0";
    public static final String DEFAULT_SYRINGE_VOLUME = "1250";
    public static final String DEFAULT_DIFFERENTIAL_VALUE="0.9982";
    public static final String DEFAULT_SURFACE_TENSION_VALUE ="72.8";
    public static final String DEFAULT_GRAVITY_VALUE="9.8";
    public static final String DEFAULT_VOLUME_TENSION_VALUE="50";
    public static final int NEUMANN = 0;
    public static final int FOWKES = 1;
    public static final int OSS_N_GOOD = 2;



    /**
     * Passes both x values and then both y values, matching the (x1, x2, y1, y2) order of the
     * float overload.
     */
    public static float getAngle(Point sCenter, Point eCenter){
       return getAngle(sCenter.x,eCenter.x, sCenter.y,eCenter.y);
    }

    /**
     * Vertical segments give 90 and horizontal ones 0. Otherwise the arctangent of the slope in
     * degrees, in (-90, 90). E.g. slope 1 gives 45.
     */
    public static float getAngle(float x1, float x2, float y1, float y2) {
        // This test comes first, so two identical points give 90 rather than 0.
        if (x2==x1){
            return 90;
        }
        else if (y2==y1){
            return 0;
        } else
            return (float) Math.toDegrees(Math.atan((y2-y1)/(x2-x1)));
    }



    /**
     * Writes b as an LZW-compressed TIFF to path.first, then either queues the trial as pending or
     * appends it to the project's trial file and writes a thumbnail. Exceptions are caught and
     * logged, not rethrown.
     */
    public static void saveFile(   @NonNull Pair<File, File> path,
                            @NonNull Bitmap b,
                            @NonNull Project mProject,
                            @NonNull IndividualProjectDetail mTrial,
                            boolean thisTrialIsOnhold) {
        try {
            TiffSaver.SaveOptions options = new TiffSaver.SaveOptions();
            options.compressionScheme = CompressionScheme.LZW;
            options.author = "Dropometer";
            options.copyright = "Example Labs all right reserved";
            TiffSaver.saveBitmap(path.first,b,options);
            if (thisTrialIsOnhold) {
                TrialJSON.addPendingTrial(mTrial);
                IxvetroLogger.writeLine("UTIL","Adding pending trial: " + mTrial.getmTrialNumber());
            } else {
                TrialJSON.addTrial(mTrial, new File(mProject.getTrialFilePath()));
                // path.second is null when createImageFile ran without takeAFullPicture, so no
                // thumbnail is written in that case.
                if (path.second != null) {
                    Util.createThumbnail(b, path.second);
                }
            }
            // Recycling comes after the thumbnail because createThumbnail skips recycled bitmaps.
            // A failure earlier in the try leaves b unrecycled.
            b.recycle();
        }catch (Exception e){
            IxvetroLogger.writeLine("dropmeter/util", "Error saving file." +e.getMessage());
        }
    }

    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 makes the filter map each pixel to gray, so drawing through this paint
        // gives a gray copy at the original size.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        // Callers must use only the returned bitmap afterwards.
        if (bmpOriginal!=bmpGrayscale ) bmpOriginal.recycle();
        return bmpGrayscale;
    }


    public static void createThumbnail(Bitmap b, File path) throws IOException {
        if (b !=null && !b.isRecycled() && path !=null) {
            Bitmap t  = ThumbnailUtils.extractThumbnail(b, 75, 100);
            // toGrayscale recycles the colour thumbnail and returns a new bitmap, which is why t
            // is reassigned.
            t = Util.toGrayscale(t);
            FileOutputStream out = new FileOutputStream(path);
            t.compress(Bitmap.CompressFormat.PNG,25,out);
            out.close();
            t.recycle();
        } else if (b==null) {
            IxvetroLogger.writeLine("thumbnail", "Creating thumbnail: b is null");
        }else IxvetroLogger.writeLine("thumbnail", "Creating thumbnail: path is null");
    }

    /**
     * Returns the image file and either the thumbnail file or null. The thumbnail file exists only
     * when takeAFullPicture is set.
     */
    public static Pair<File,File> createImageFile(Project mProject, IndividualProjectDetail mTrial, boolean takeAFullPicture) throws IOException {
        Calendar c = Calendar.getInstance();
        // Minute then second, zero padded. For example, 7 min 5 s gives 0705.
        String fileTimeStamp = String.format(Locale.getDefault(),"%02d%02d",c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
        IxvetroLogger.writeLine("TimeStamp", fileTimeStamp);
        SimpleDateFormat trialDateFormat = new SimpleDateFormat("MM/dd HH:mmaa", Locale.getDefault());
        String now = trialDateFormat.format(new Date());
        String imageFileName =  mProject.getProjectName() + "_" + mProject.getNumberOfPictures() + "_" +  fileTimeStamp;
        File storageDir = new File(mProject.getProjectPath());
        // createTempFile puts random characters between the prefix and the extension, so calls
        // within the same second still get distinct empty files. It throws IOException if the
        // folder is missing or not writable.
        File image = File.createTempFile(imageFileName,Config.IMAGE_EXTENSION,storageDir);

        mTrial.setmTrialDate(now);
        mTrial.setmImagePath(image.getAbsolutePath());

        File thumb = null ;
        if (takeAFullPicture){
            thumb = createThumbFile(imageFileName,storageDir);
            mTrial.setmImageThumbnail(thumb.getAbsolutePath());
        }

        return new Pair<File, File>(image, thumb);
    }

    public static File createThumbFile(String imageFileName,File dir) throws IOException{
        return File.createTempFile(imageFileName + "_thum",Config.THUM_EXTENSION, dir);
    }

    /**
     * For example, a=(0,0) and b=(2,0) give 4, 0, -4, which is 4x - 4 = 0, the vertical line x = 1
     * midway between them.
     */
    public static double[] calculateBisector(Point a,Point b){
        IxvetroLogger.writeLine("bisector", String.format("Getting mediatrix for points: %d %d; %d %d;", a.x, a.y, b.x, b.y));
        //Coefficients used by getRotationCenter:
        //  res[0] = 2xb-2xa, res[1] = 2yb-2ya, res[2] = xa²+ya²-xb²-yb²
        double  res[] = new double[3];
        res[0] = (-2*a.x + 2*b.x);
        res[1] =  (-2*a.y + 2*b.y);
        res[2] = (a.x*a.x + a.y*a.y -b.x*b.x -b.y*b.y);
        IxvetroLogger.writeLine("bisector", String.format("Mediatrix %.2fx+%.2fy+%.2f",  res[0],res[1],res[2]));
        return res;
    }

    /**
     * Solves the two bisector equations for the point equidistant from startA and startB and also
     * from endA and endB. For example, startA=(0,0), startB=(2,0), endA=(0,0), endB=(0,2) give x=1
     * and y=1, so the centre is (1,1).
     */
    public static PointF getRotationCenter(Point startA, Point endA, Point startB, Point endB)
    {
        IxvetroLogger.writeLine("bisector", String.format("Getting rotation center for points: %d %d; %d %d; %d %d; %d %d;",
                startA.x, startA.y, endA.x, endA.y, startB.x, startB.y, endB.x, endB.y));
        double bisectorStart[] = Util.calculateBisector(startA, startB);
        double bisectorEnd[] = Util.calculateBisector(endA,endB);
        // res[0] and res[1] of each pair are the coefficients and -res[2] is the right-hand side.
        // This must stay matched to calculateBisector's layout.
        RealMatrix coefficients = new Array2DRowRealMatrix(
                new double[][] { {bisectorStart[0], bisectorStart[1]},
                        {bisectorEnd[0], bisectorEnd[1]}},
                false);
        // Parallel or coincident bisectors make the matrix singular, and solve then throws
        // SingularMatrixException.
        final DecompositionSolver solver = new LUDecomposition(coefficients).getSolver();
        RealVector constants = new ArrayRealVector(
                new double[] { -bisectorStart[2], -bisectorEnd[2] }, false);
        RealVector solution = solver.solve(constants);
        return new PointF((float)solution.getEntry(0),(float)solution.getEntry(1));
    }


    /**
     * Applies the standard rotation of s about rotCenter and rounds to whole pixels. For example,
     * centre (0,0), s=(1,0) and 90 degrees give (0,1).
     */
    public static Point predictPoint(Point s, PointF rotCenter ,double degrees){
        Object args[]=new Object[4];
        degrees=Math.toRadians(degrees);
        IxvetroLogger.writeLine("video","Angle is: "+degrees);
        double x=rotCenter.x+(s.x-rotCenter.x)*Math.cos(degrees)-(s.y-rotCenter.y)*Math.sin(degrees);
        double y=(rotCenter.y)+(s.x-rotCenter.x)*Math.sin(degrees)+(s.y-rotCenter.y)*Math.cos(degrees);
        Point res = new Point((int)Math.round(x),(int) Math.round(y));
        args[0]=res.x;
        args[1]=res.y;
        args[2]=s.x;
        args[3]=s.y;
        // args is an Object[] so its four Integers fill the four %d arguments.
        IxvetroLogger.writeLine("video", String.format("Translated point %d %d for original %d %d",args));
        return res;
    }
}
