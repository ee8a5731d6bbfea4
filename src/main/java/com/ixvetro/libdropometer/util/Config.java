/*
 * Holds fixed integer codes for phone models and test types plus file-name extensions, and sorts
 * the running device into one of the phone codes by its Build brand and model.
 */
package com.ixvetro.libdropometer.util;

import android.os.Build;

public class Config {
    /** phone model codes*/
    public static final int LG_G5 = 1;
    public static final int LG_G6 = 2;
    public static final int OTHER = 99;

    /** test types */
    public static final int PENDANT=0;
    public static final int SESSILE=1;
    public static final int CONSTRIC_SESSILE=2;
    public static final int TILTED=3;
    public static final int ENERGY=4;
    public static final int ADSAD=6;

    //extensions
    public static final String OLD_IMAGE_EXTENSION = ".PNG";
    public static final String RAW_IMAGE_EXTENSION = ".RAW";
    /**
     * Shares its value with OLD_IMAGE_EXTENSION; Util.createThumbFile places it after a _thum
     * suffix.
     */
    public static final String THUM_EXTENSION = ".PNG";
    /**
     * Util.createImageFile reserves full images under this extension, and Util.saveFile writes
     * TIFF data into them.
     */
    public static final String IMAGE_EXTENSION = ".TIFF";

    public static int getPhoneModel(){
        String brand = Build.BRAND;
        if (brand.toLowerCase().contains("lg")||brand.toLowerCase().contains("lge")){
            String model = Build.MODEL.toLowerCase();
            // Matching is by substring of the lowercased model, and this list is tested before the
            // next, so a model containing a code from both lists gets LG_G5.
            if (    model.contains("h820")||
                    model.contains("h830")||
                    model.contains("h840")||
                    model.contains("h848")||
                    model.contains("h850")||
                    model.contains("h860")||
                    model.contains("vs987")||
                    model.contains("ls992")||
                    model.contains("h831")||
                    model.contains("h868")||
                    model.contains("us992")||
                    model.contains("f700")) {return Config.LG_G5;}
            if (    model.contains("h870")||
                    model.contains("h871")||
                    model.contains("h872")||
                    model.contains("h873")||
                    model.contains("g600")||
                    model.contains("us997")||
                    model.contains("ls993")||
                    model.contains("as993")||
                    model.contains("vs998")||
                    model.contains("vs988")) return Config.LG_G6;
        }
        // Any other brand, or a matching brand whose model holds none of the listed codes, falls
        // through to OTHER.
        return OTHER;
    }
}
