package com.ixvetro.libdropometer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import com.ixvetro.dropometer.Util.ScriptC_rotate;
import com.ixvetro.libdropometer.processing.JNIWrapper;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * The static methods each create their own RenderScript context and do not touch the instance
 * fields, which only the constructor fills.
 */
public class ImageDecoder {
    private RenderScript rs;
    private Type.Builder rgbaType;
    private Type.Builder yuvType;

    ScriptIntrinsicYuvToRGB yuvToRgb;
    ScriptIntrinsicResize resize;
    private Allocation yuvAllocation;


    public ImageDecoder(Context mContext){
        IxvetroLogger.writeLine("IMAGEDECODER","ctor");
        // rs is always null in a fresh instance, so this branch always runs once per construction.
        if (rs==null) {
            rs = RenderScript.create(mContext);
            yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
            resize = ScriptIntrinsicResize.create(rs);
        }
    }
    /**
     * Converts an NV21 image into RGBA 8888 and, on LG G5 phones, crops it to the area of interest.
     * @param nv21Array input image
     * @param mWidth width of the image
     * @param mHeight height of the image
     * @param interestArea area of interest in image
     * @return RGBA 8888 Allocation
     *
     * */
    public static Allocation NV21ToZoomCrop(byte[] nv21Array, int mWidth, int mHeight, Rect interestArea, Context mContext ){
        RenderScript rs = RenderScript.create(mContext);
        // Output is the full frame at 4 bytes per pixel, e.g. 2304x1296 gives 11,943,936 bytes.
        Type.Builder rgbaType = new Type.Builder(rs,Element.RGBA_8888(rs)).setX(mWidth).setY(mHeight);


        Allocation scaledImageAllocation = Allocation.createTyped(rs,rgbaType.create(),Allocation.USAGE_SCRIPT);
        String brand = Build.BRAND;
        // Motorola phones take the native conversion path and return the full frame, ignoring
        // interestArea.
        if (brand.toLowerCase().contains("motorola")){
            IxvetroLogger.writeLine("IMAGEDECODER", "Motorola phone");
            scaledImageAllocation.copyFrom(JNIWrapper.NV21ToRGB(mWidth,mHeight,nv21Array));
            return scaledImageAllocation;
        }
        IxvetroLogger.writeLine("IMAGEDECODER", "Not motorola");
        IxvetroLogger.writeLine("IMAGEDECODER", brand.toLowerCase());
            ScriptIntrinsicYuvToRGB yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
            ScriptIntrinsicResize resize = ScriptIntrinsicResize.create(rs);
            // The whole NV21 array goes in as a flat 1D byte allocation. The output allocation's
            // size decides how the intrinsic lays out the frame.
            Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21Array.length);
            Allocation yuvAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            yuvAllocation.copyFrom(nv21Array);
            yuvToRgb.setInput(yuvAllocation);
            yuvToRgb.forEach(scaledImageAllocation);
            yuvAllocation.destroy();
            yuvToRgb.destroy();
            resize.destroy();
            // Only LG G5 with a non-null area is cropped. interestArea must lie inside mWidth x
            // mHeight, because copy2DRangeFrom throws on an out-of-range rectangle.
            if ((Config.getPhoneModel() == Config.LG_G5) &&(interestArea !=null)) {
                IxvetroLogger.writeLine("IMAGEDECODER", "g5");
                Allocation zoomAllocation = Allocation.createTyped(rs, new Type.Builder(rs, Element.RGBA_8888(rs)).setX(interestArea.width()).setY(interestArea.height()).create(), Allocation.USAGE_SCRIPT);
                zoomAllocation.copy2DRangeFrom(0, 0, interestArea.width(), interestArea.height(), scaledImageAllocation, interestArea.left, interestArea.top);
                scaledImageAllocation.destroy();
                return zoomAllocation;
            }else{
            IxvetroLogger.writeLine("IMAGEDECODER", "other");
            return scaledImageAllocation;
        }
    }

    /**
     * Resizes a raw image allocation, crops it, rotates it 90 degrees clockwise and returns a TIFF saving ready Bitmap.
     * @param input_allocation input image
     * @param height X size of the resized image
     * @param width Y size of the resized image
     * @param interestArea area of interest in image
     * @return ARGB 8888 Bitmap
     *
     * */
    public static Bitmap Allocation2SaveReadyTiff(Allocation input_allocation,int height, int width, Rect interestArea, Context mContext){
        RenderScript rs = RenderScript.create(mContext);
        // The X size is height and the Y size is width. The final 90° rotation swaps them back, so
        // without a crop the Bitmap is width x height.
        Allocation resized= Allocation.createTyped(rs,new Type.Builder(rs,input_allocation.getElement()).setX(height).setY(width).create(), Allocation.USAGE_SCRIPT);

        ScriptIntrinsicResize resizer = ScriptIntrinsicResize.create(rs);
        resizer.setInput(input_allocation);
        resizer.forEach_bicubic(resized);
        resizer.destroy();
        // input_allocation is destroyed here. Callers must not use it after this call.
        input_allocation.destroy();
        final Allocation cropped;
        int tempHigh,tempWidth;
        if (interestArea!=null){
            tempHigh=interestArea.height();
            tempWidth=interestArea.width();
            // The crop is always RGBA_8888, whatever element the input had.
            cropped= Allocation.createTyped(rs,new Type.Builder(rs,Element.RGBA_8888(rs)).setX(tempHigh).setY(tempWidth).create(), Allocation.USAGE_SCRIPT);
            // The rectangle is mapped into the sideways buffer. The X offset is measured back from
            // height, and the Y offset is left. E.g. height 1296 and bottom 1000 give X offset
            // 296.
            cropped.copy2DRangeFrom(0,0,tempHigh, tempWidth, resized, height-interestArea.bottom, interestArea.left);
            resized.destroy();
        }else{
            cropped=resized;
            tempHigh=height;
            tempWidth=width;
        }
        ScriptC_rotate script = new ScriptC_rotate(rs);
        // These are the X and Y sizes of cropped, not of the final Bitmap.
        script.set_inWidth(tempHigh);
        script.set_inHeight(tempWidth);
        script.set_inImage(cropped);
        // The Bitmap swaps the cropped X and Y sizes.
        Bitmap correctedImage=Bitmap.createBitmap(tempWidth,tempHigh,Bitmap.Config.ARGB_8888);
        Allocation saveReadyAllocation= Allocation.createFromBitmap(rs,correctedImage,Allocation.MipmapControl.MIPMAP_NONE,Allocation.USAGE_SCRIPT);
        script.forEach_rotate_90_clockwise(saveReadyAllocation,saveReadyAllocation);
        saveReadyAllocation.copyTo(correctedImage);
        script.destroy();

        // cropped is either the crop or resized itself. On the crop path resized was already
        // destroyed, so each allocation is destroyed exactly once.
        cropped.destroy();
        saveReadyAllocation.destroy();
        return correctedImage;
    }

    /**
     * Copies the planes of a YUV 420_888 image into an NV21 byte array (Y, then V, then U)
     * @param image input image
     * @return NV21 byte array
     * */
    public static byte[] toNV21(Image image) {

        if (image.getPlanes().length != 3) {
            throw new RuntimeException("Expected 3 planes for planar YUV");
        } else {
            // The buffer is width*height*2, but getNV21 fills only width*height +
            // 2*(width*height/2 - 1) bytes. For 2304x1296 that is 5,971,966 of 5,971,968 bytes, so
            // the last two stay zero.
            byte[] nv21 = new byte[getNV21Size(image)];
            getNV21(image,nv21);
            return nv21;
        }
    }

    /**
     * Copies luminance, then vPlane, then uPlane, each whole, whatever the argument order.
     * width*height must be even for the chroma size checks to pass.
     */
    public static byte[] toNV21(ByteBuffer luminance, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height) {

        final byte[] nv21 = new byte[width*height*2];
        int luminanceSize = luminance.capacity();
        int uSize = uPlane.capacity();
        int vSize = vPlane.capacity();
        if(luminanceSize != width*height) {
            throw new RuntimeException("Y-plane in planar YUV_420_888 is expected to be width*height bytes instead of: ");
        }
        // Each chroma buffer must hold exactly width*height/2 - 1 bytes, e.g. 1,492,991 for
        // 2304x1296.
        if(luminanceSize != 2 * (uSize+1)) {
            throw new RuntimeException("U-plane in planar YUV_420_888 is expected to be (width*height/2 - 1) bytes");
        }
        if(luminanceSize != 2 * (vSize+1)) {
            throw new RuntimeException("V-plane in planar YUV_420_888 is expected to be (width*height/2 - 1) bytes");
        }

        int blockStart=0;
        blockStart += getNonInterleaved(luminance,nv21,blockStart);
        blockStart += getNonInterleaved(vPlane,nv21, blockStart);
        blockStart += getNonInterleaved(uPlane,nv21, blockStart);


        return nv21;
    }

    private static int getNV21Size(Image image) {
        int planeSize = image.getHeight() * image.getWidth();
        return planeSize*2;
    }


    /**
     * Module to pull out and transform YUV 420_888 raw image into NV21 byte array
     * @param image input image
     * @param nv21 target buffer
     *
     * */


    private static void getNV21(Image image, byte[] nv21) {

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];
        int luminanceSize = yPlane.getBuffer().capacity();
        int uSize = uPlane.getBuffer().capacity();
        int vSize = vPlane.getBuffer().capacity();
        if(luminanceSize != image.getWidth()*image.getHeight()) {
            Log.d("IMAGEDECODER","Expected: "+luminanceSize+ " got "+ image.getWidth()*image.getHeight());
            throw new RuntimeException("Y-plane in planar YUV_420_888 is expected to be width*height bytes");
        }
        if(luminanceSize != 2 * (uSize+1)) {
            throw new RuntimeException("U-plane in planar YUV_420_888 is expected to be (width*height/2 - 1) bytes");
        }
        if(luminanceSize != 2 * (vSize+1)) {
            throw new RuntimeException("V-plane in planar YUV_420_888 is expected to be (width*height/2 - 1)º bytes");
        }

        int blockStart=0;
        blockStart += getNonInterleaved(yPlane.getBuffer(),nv21,blockStart);
        // V is copied before U to give the Y, V, U order stated in the javadoc.
        blockStart += getNonInterleaved(vPlane.getBuffer(),nv21, blockStart);
        blockStart += getNonInterleaved(uPlane.getBuffer(),nv21, blockStart);

    }

    /** Debug helper: reads raw YUV planes from fixed files on the device storage. */
    private static void getNV21FromInnerFile(Image image, byte[] nv21) {

        //----------------Direct read from inner file system in the device
        try {
            String filenamea = "/storage/emulated/0/f2_buffer0.crudo";
            String filenameb = "/storage/emulated/0/f2_buffer1.crudo";
            String filenamec = "/storage/emulated/0/f2_buffer2.crudo";

            File filea = new File(filenamea);
            File fileb = new File(filenameb);
            File filec = new File(filenamec);

            int height = 1296;
            int width = 2304;
            byte[] targetArraya = new byte[width*height];
            byte[] targetArrayc = new byte[width*height/2-1];
            byte[] targetArrayb = new byte[width*height/2-1];
            FileInputStream fis = new FileInputStream(filea);
            fis.read(targetArraya);
            fis.close();
            fis = new FileInputStream(fileb);
            fis.read(targetArrayb);
            fis.close();
            fis = new FileInputStream(filec);
            fis.read(targetArrayc);
            fis.close();

            ByteBuffer a = ByteBuffer.wrap(targetArraya);
            ByteBuffer c = ByteBuffer.wrap(targetArrayc);
            ByteBuffer b = ByteBuffer.wrap(targetArrayb);


            int blockStart=0;
            blockStart += getNonInterleaved(a,nv21,blockStart);
            blockStart += getNonInterleaved(a,nv21, blockStart);

        } catch (Exception e) {
            e.printStackTrace();
        }
        IxvetroLogger.writeLine("IMAGEDECODER","************************blublublu Trying yuv");
    }

    //copies a whole YUV plane as-is into nv21 at startPosition and returns the number of bytes copied
    private static int getNonInterleaved(ByteBuffer nonInterleaved, byte[] nv21, int startPosition){

        // The position is reset so the whole buffer is copied even if it was read before. It is
        // left at its limit afterwards. This throws if the bytes do not fit in nv21 from
        // startPosition.
        nonInterleaved.position(0);
        int length= nonInterleaved.remaining();
        nonInterleaved.get(nv21,startPosition,length);
        return length;
    }





    /**
     * Rotates a bitmap by 90, 180 or 270 degrees and returns the new bitmap; the input bitmap is recycled.
     * @param scaledBitmap input image
     * @param angle angle to rotate
     * @return rotated Bitmap
     *
     * */
    public static Bitmap rotate(Bitmap scaledBitmap, int angle, Context mContext) {

        // At angle 0 the same bitmap is returned and not recycled. Every other angle recycles the
        // input.
        if (angle==0){ return scaledBitmap;}
        RenderScript rs = RenderScript.create(mContext);
        ScriptC_rotate script = new ScriptC_rotate(rs);
        script.set_inWidth(scaledBitmap.getWidth());
        script.set_inHeight(scaledBitmap.getHeight());
        Allocation input = Allocation.createFromBitmap(rs,scaledBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        script.set_inImage(input);
        //Transform Allocation
        int tempW = scaledBitmap.getHeight();
        int tempH = scaledBitmap.getWidth();
        // The config must be read before recycle, since the new bitmap reuses it.
        Bitmap.Config config = scaledBitmap.getConfig();
        scaledBitmap.recycle();

        // Width and height are swapped here. 180 takes a second quarter turn below, which swaps
        // them back.
        Bitmap rotated = Bitmap.createBitmap(tempW,tempH,config);
        Allocation backAllocation = Allocation.createFromBitmap(rs,rotated, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        switch (angle){
            case 90:
                script.forEach_rotate_90_clockwise(backAllocation, backAllocation);
                break;
            case 180:
                script.forEach_rotate_90_clockwise(backAllocation, backAllocation);
                backAllocation.copyTo(rotated);
                rs.destroy();
                return rotate(rotated, 90, mContext);
            case 270:
                script.forEach_rotate_270_clockwise(backAllocation, backAllocation);
                break;
        }
        backAllocation.copyTo(rotated);
        // The result was copied into rotated, so it outlives this context.
        rs.destroy();
        return rotated;
    }

}
