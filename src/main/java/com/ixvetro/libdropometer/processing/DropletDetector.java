/*
 * Holds the bitmap given at construction; nothing here reads it.
 */
package com.ixvetro.libdropometer.processing;

import android.graphics.Bitmap;

public class DropletDetector {
    Bitmap image;

    public DropletDetector(Bitmap image){
        this.image = image;
    }
}
