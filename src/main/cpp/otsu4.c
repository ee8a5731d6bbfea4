/*
 * Multi-level Otsu segmentation of a Bitmap and NV21 to RGBA conversion.
 * There is no jnigraphics off-device, so bitmaps are read and written through their Java methods.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_CLASSES 4

/* Class colours, darkest first, for 2, 3 and 4 classes. */
static const jint COLORS[MAX_CLASSES + 1][MAX_CLASSES] = {
    {0}, {(jint)0xFFFFFFFF},
    {(jint)0xFF307BFF, (jint)0xFFFFFFFF},
    {(jint)0xFF307BFF, (jint)0xFFFF8000, (jint)0xFFFFFFFF},
    {(jint)0xFF307BFF, (jint)0xFFFF8000, (jint)0xFF00C000, (jint)0xFFFFFFFF},
};

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass ex = (*env)->FindClass(env, cls);
    if (ex != NULL) (*env)->ThrowNew(env, ex, msg);
}

/*
 * Optimal thresholds for k classes over a 256-bin histogram: the partition of the occupied
 * grey levels into k contiguous classes that maximises the between-class variance, i.e.
 * sum(S_j^2 / N_j), found exactly by dynamic programming. Fills lut[grey] with the class
 * (0 darkest) and returns the number of classes used (fewer if fewer grey levels occur).
 */
static int multiOtsu(const double *hist, int k, int *lut)
{
    int lev[256], d = 0;
    double N[257] = {0}, S[257] = {0};           /* prefix sums over occupied levels */
    double f[MAX_CLASSES][256];
    int arg[MAX_CLASSES][256];
    for (int v = 0; v < 256; v++) {
        if (hist[v] <= 0) continue;
        lev[d] = v;
        N[d + 1] = N[d] + hist[v];
        S[d + 1] = S[d] + hist[v] * v;
        d++;
    }
    if (d == 0) { for (int v = 0; v < 256; v++) lut[v] = 0; return 1; }
    if (k > d) k = d;
    /* f[c][j]: best score of the first j+1 levels in c+1 classes; arg: start of the last class. */
    for (int j = 0; j < d; j++) { f[0][j] = S[j + 1] * S[j + 1] / N[j + 1]; arg[0][j] = 0; }
    for (int c = 1; c < k; c++) {
        for (int j = c; j < d; j++) {
            double best = -1.0;
            int bi = c;
            for (int i = c; i <= j; i++) {       /* last class is levels i..j */
                double s = S[j + 1] - S[i], n = N[j + 1] - N[i];
                double v = f[c - 1][i - 1] + s * s / n;
                if (v > best) { best = v; bi = i; }
            }
            f[c][j] = best;
            arg[c][j] = bi;
        }
    }
    int cls[256], j = d - 1;
    for (int c = k - 1; c >= 0; c--) {
        int i = arg[c][j];
        for (int t = i; t <= j; t++) cls[t] = c;
        j = i - 1;
    }
    /* Unoccupied grey levels take the class of the next occupied level below (or the first). */
    for (int v = 0, t = 0, cur = cls[0]; v < 256; v++) {
        if (t < d && lev[t] == v) cur = cls[t++];
        lut[v] = cur;
    }
    return k;
}

/*
 * Bitmap otsu3(Bitmap b, int width, int height, int classes): a new ARGB_8888 bitmap of the same
 * size with each pixel set to its class colour (darkest 0xFF307BFF, brightest white). Grey is the
 * luma of the raw R, G, B bytes; alpha is ignored.
 */
JNIEXPORT jobject JNICALL
Java_com_ixvetro_libdropometer_processing_JNIWrapper_otsu3(JNIEnv *env, jclass cls, jobject bitmap,
        jint width, jint height, jint classes)
{
    (void)cls;
    if (bitmap == NULL) { throwNew(env, "java/lang/IllegalArgumentException", "otsu3: null bitmap"); return NULL; }
    if (classes < 2 || classes > MAX_CLASSES) {
        throwNew(env, "java/lang/IllegalArgumentException", "otsu3: classes must be 2 to 4");
        return NULL;
    }
    jclass bmCls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cfgCls = bmCls ? (*env)->FindClass(env, "android/graphics/Bitmap$Config") : NULL;
    if (cfgCls == NULL) return NULL;
    jmethodID getWidth = (*env)->GetMethodID(env, bmCls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bmCls, "getHeight", "()I");
    jmethodID getConfig = (*env)->GetMethodID(env, bmCls, "getConfig", "()Landroid/graphics/Bitmap$Config;");
    jmethodID getRowBytes = (*env)->GetMethodID(env, bmCls, "getRowBytes", "()I");
    jmethodID copy = (*env)->GetMethodID(env, bmCls, "copy", "(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;");
    jmethodID toBuffer = (*env)->GetMethodID(env, bmCls, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bmCls, "setPixels", "([IIIIIII)V");
    jmethodID create = (*env)->GetStaticMethodID(env, bmCls, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jfieldID argbField = (*env)->GetStaticFieldID(env, cfgCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    if (!getWidth || !getHeight || !getConfig || !getRowBytes || !copy || !toBuffer || !setPixels || !create || !argbField)
        return NULL;
    jobject argb = (*env)->GetStaticObjectField(env, cfgCls, argbField);

    jint bw = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint bh = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (width <= 0 || height <= 0 || width != bw || height != bh) {
        throwNew(env, "java/lang/IllegalArgumentException", "otsu3: size does not match the bitmap");
        return NULL;
    }
    /* Other configs are read from an ARGB_8888 copy. */
    jobject src = bitmap;
    jobject config = (*env)->CallObjectMethod(env, bitmap, getConfig);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (config == NULL || !(*env)->IsSameObject(env, config, argb)) {
        src = (*env)->CallObjectMethod(env, bitmap, copy, argb, JNI_FALSE);
        if ((*env)->ExceptionCheck(env)) return NULL;
        if (src == NULL) {
            throwNew(env, "java/lang/IllegalArgumentException", "otsu3: unsupported bitmap");
            return NULL;
        }
    }
    jint rowBytes = (*env)->CallIntMethod(env, src, getRowBytes);
    if ((*env)->ExceptionCheck(env)) return NULL;
    int64_t size = (int64_t)rowBytes * height;
    if (rowBytes < 4 * (int64_t)width || size > INT32_MAX) {
        throwNew(env, "java/lang/IllegalArgumentException", "otsu3: unsupported bitmap layout");
        return NULL;
    }
    unsigned char *px = malloc((size_t)size);
    if (px == NULL) { throwNew(env, "java/lang/OutOfMemoryError", "otsu3"); return NULL; }
    jobject buf = (*env)->NewDirectByteBuffer(env, px, size);
    if (buf != NULL) (*env)->CallVoidMethod(env, src, toBuffer, buf);
    if (buf == NULL || (*env)->ExceptionCheck(env)) { free(px); return NULL; }

    /* Luma histogram; each row's grey values overwrite its first bytes, which were already read. */
    double hist[256] = {0};
    int lut[256];
    for (jint y = 0; y < height; y++) {
        unsigned char *row = px + (size_t)y * rowBytes;
        for (jint x = 0; x < width; x++) {
            const unsigned char *q = row + 4 * (size_t)x;
            int grey = (299 * q[0] + 587 * q[1] + 114 * q[2] + 500) / 1000;
            row[x] = (unsigned char)grey;
            hist[grey] += 1.0;
        }
    }
    int k = multiOtsu(hist, classes, lut);

    jintArray out = (*env)->NewIntArray(env, width * height);
    if (out == NULL) { free(px); return NULL; }
    jint *o = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (o == NULL) { free(px); return NULL; }
    for (jint y = 0; y < height; y++)
        for (jint x = 0; x < width; x++)
            o[(size_t)y * width + x] = COLORS[k][lut[px[(size_t)y * rowBytes + x]]];
    (*env)->ReleasePrimitiveArrayCritical(env, out, o, 0);
    free(px);

    jobject res = (*env)->CallStaticObjectMethod(env, bmCls, create, width, height, argb);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (res == NULL) { throwNew(env, "java/lang/OutOfMemoryError", "otsu3"); return NULL; }
    (*env)->CallVoidMethod(env, res, setPixels, out, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return res;
}

static unsigned char clamp255(double v)
{
    return (unsigned char)(v <= 0.0 ? 0 : v >= 255.0 ? 255 : (int)(v + 0.5));
}

/*
 * byte[] NV21ToRGB(width, height, nv21): R, G, B, A (255) per pixel from NV21 (a Y plane, then
 * V, U pairs at half resolution), BT.601 full range. Bytes after the frame are ignored.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_ixvetro_libdropometer_processing_JNIWrapper_NV21ToRGB(JNIEnv *env, jclass cls,
        jint width, jint height, jbyteArray nv21)
{
    (void)cls;
    if (nv21 == NULL || width <= 0 || height <= 0 || (int64_t)width * height * 4 > INT32_MAX) {
        throwNew(env, "java/lang/IllegalArgumentException", "NV21ToRGB: bad size or null array");
        return NULL;
    }
    int cw = (width + 1) / 2, ch = (height + 1) / 2;      /* chroma size, rounded up */
    int64_t need = (int64_t)width * height + 2 * (int64_t)cw * ch;
    if ((*env)->GetArrayLength(env, nv21) < need) {
        throwNew(env, "java/lang/IllegalArgumentException", "NV21ToRGB: array shorter than the frame");
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, width * height * 4);
    if (out == NULL) return NULL;
    unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, nv21, NULL);
    if (in == NULL) return NULL;
    unsigned char *o = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (o == NULL) { (*env)->ReleasePrimitiveArrayCritical(env, nv21, in, JNI_ABORT); return NULL; }
    const unsigned char *vu = in + (size_t)width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const unsigned char *c = vu + 2 * ((size_t)(y / 2) * cw + x / 2);
            double Y = in[(size_t)y * width + x], V = c[0] - 128.0, U = c[1] - 128.0;
            unsigned char *p = o + 4 * ((size_t)y * width + x);
            p[0] = clamp255(Y + 1.402 * V);
            p[1] = clamp255(Y - 0.344136 * U - 0.714136 * V);
            p[2] = clamp255(Y + 1.772 * U);
            p[3] = 255;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, o, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, nv21, in, JNI_ABORT);
    return out;
}
