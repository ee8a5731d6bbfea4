// Stand-in for the TIFF library's CompressionScheme (not served by any registry here).
package org.beyka.tiffbitmapfactory;

/** The compressions TiffSaver writes, named as the JDK's TIFF writer names them. */
public enum CompressionScheme {
    NONE("Uncompressed"),
    LZW("LZW"),
    DEFLATE("ZLib");

    final String imageIoName;

    CompressionScheme(String imageIoName) {
        this.imageIoName = imageIoName;
    }
}
