package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageAnalyzerTest {

    @Test
    public void preprocessingZeroesTheDropAndKeepsTheBackground() {
        Bitmap image = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(200, 190, 180));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(15, 15, 15));
        canvas.drawRect(90, 0, 110, 40, paint);
        canvas.drawCircle(100, 80, 45, paint);

        Bitmap res = ImageAnalyzer.preprocessImage(image);

        ByteBuffer drawn = ByteBuffer.allocate(200 * 160 * 4);
        image.copyPixelsToBuffer(drawn);
        ByteBuffer bytes = ByteBuffer.allocate(200 * 160 * 4);
        res.copyPixelsToBuffer(bytes);
        int drop = (80 * 200 + 100) * 4;
        int background = (150 * 200 + 10) * 4;
        for (int c = 0; c < 3; c++) {
            assertEquals(0, bytes.get(drop + c));
            assertEquals(drawn.get(background + c), bytes.get(background + c));
        }
    }
}
