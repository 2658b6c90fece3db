/*
 * Reads and sets the device's home and lock screen wallpapers through WallpaperManager. getPaper
 * renders each wallpaper to PNG and returns it Base64-encoded in a TWallPaper. updateWallpaper
 * takes file paths and first tries each as a raw pixel file. Such a file holds rows of 4-byte
 * pixels and a trailer with the size and the plist00 marker. If that read fails, it falls back to
 * BitmapFactory decoding. A home image read from raw pixels is scaled and cropped to fill the
 * screen, while a decoded one is set unchanged.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WallpaperFactory {

    public static ITargetAction.IWallpaperAction getTWallpaperManager(Context mContext) {
        return new TWallpaperManager(mContext);
    }

    public static class TWallpaperManager implements ITargetAction.IWallpaperAction {

        private WallpaperManager wallpaperManager;
        private Context context;
        private final static String TAG = "TWallpaperManager";
        /**
         * Marker bytes searched for near the end of a raw pixel file.
         */
        private final static byte[] plist00 = {0x62, 0x70, 0x6C, 0x69, 0x73, 0x74, 0x30, 0x30};

        /**
         * Returns null when the marker or a plausible size is missing, or when the file is under
         * 256 bytes, because the negative seek throws and is swallowed. An exception while reading
         * rows returns the bitmap as far as it was filled.
         */
        Bitmap getBitmap(String path) {
            Bitmap bitmap = null;
            try (RandomAccessFile f = new RandomAccessFile(path, "r")) {

                long offset = f.length();
                byte[] buf = new byte[256];
                f.seek(offset - buf.length);

                f.read(buf, 0, buf.length);

                boolean marked = false;
                // find bplist00 string
                int len = buf.length - plist00.length;
                int pos;
                // Only the last 256 bytes are searched, so a marker further back is not found.
                for (pos = 1; pos <= len; pos++) {
                    int i = 0;
                    while (i < plist00.length && buf[pos + i] == plist00[i])
                        i++;
                    if (i == plist00.length) {
                        marked = true;
                        break;
                    }
                }


                if (!marked)
                    return null;

                int found = pos;
                // Counts the zero bytes just before the marker. With the marker at 200, zeros at
                // 199 and 198 and a non-zero byte at 197, pos stops at 197 and becomes 200 - 197 -
                // 1 = 2.
                while (pos > 0 && buf[--pos] == 0)
                    ;

                // number of zero padding bytes skipped after each row
                pos = found - pos - 1;

                // The size sits 20 bytes before the end of the file as width then height, each a
                // little-endian 32-bit int, so bytes 00 04 00 00 give 1024.
                offset -= 20;
                f.seek(offset);
                int length = (buf = new byte[8]).length;
                if (f.read(buf, 0, length) == length) {
                    int width = buf[0] & 0xFF;
                    int part = buf[1] & 0xFF;
                    width |= part << 8;
                    part = buf[2] & 0xFF;
                    width |= part << 16;
                    part = buf[3] & 0xFF;
                    width |= part << 24;


                    int height = buf[4] & 0xFF;
                    part = buf[5] & 0xFF;
                    height |= part << 8;
                    part = buf[6] & 0xFF;
                    height |= part << 16;
                    part = buf[7] & 0xFF;
                    height |= part << 24;

                    // Rejects a size whose pixels could not fit in the file; the long cast keeps
                    // width * 4 * height from overflowing int.
                    if (width <= 0 || height <= 0
                            || (long) width * 4 * height > f.length())
                        return null;

                    // Pixel rows begin at offset 0, with no header.
                    f.seek(0);
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    length = width * 4;
                    buf = new byte[length];

                    for (int i = 0; i < height; i++) {
                        if (f.read(buf, 0, length) < length)
                            break;

                        // Each pixel is stored as blue, green, red, alpha and is packed into the
                        // ARGB int that setPixel expects, so bytes 10 20 30 FF become 0xFF302010.
                        for (int x = 0, j = 0; x < width; x++, j += 4) {
                            int pixel = buf[j + 3] & 0xFF;
                            pixel <<= 8;
                            pixel |= buf[j + 2] & 0xFF;
                            pixel <<= 8;
                            pixel |= buf[j + 1] & 0xFF;
                            pixel <<= 8;
                            pixel |= buf[j] & 0xFF;

                            bitmap.setPixel(x, i, pixel);

                        }

                        // With width 1080 and 2 padding bytes, each row takes 4322 bytes of the
                        // file.
                        f.skipBytes(pos);


                    }
                }
            } catch (Exception ee) {
            }

            return bitmap;
        }

        public TWallpaperManager(Context context) {
            this.context = context;
        }

        /**
         * Home data comes from getDrawable without error handling, so a failure there is thrown.
         * For the lock image, any failure to read or encode it is only logged, and lockscreendata
         * stays unset.
         */
        public ITarget.TWallPaper getPaper() {
            wallpaperManager = WallpaperManager.getInstance(context);
            Drawable drawable = wallpaperManager.getDrawable();

            String homescreen = Base64.encodeToString(drawableToByte(drawable), Base64.DEFAULT);

            ITarget.TWallPaper tWallPaper = new ITarget.TWallPaper();
            tWallPaper.homescreendata = homescreen;

            try (ParcelFileDescriptor lockFile = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK)) {
                // without a lock wallpaper of its own, the lock screen shows the home one
                Drawable lock = lockFile == null ? drawable : new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeFileDescriptor(lockFile.getFileDescriptor()));
                String lockscreen = Base64.encodeToString(drawableToByte(lock), Base64.DEFAULT);
                tWallPaper.lockscreendata = lockscreen;
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }


            return tWallPaper;
        }

        /**
         * Scales src uniformly so that it covers the whole width by height, centring it and
         * cropping the overflow. Example: 2000×1000 into 1000×1000 takes the first branch with
         * scale 1 and dx -500, so the middle 1000 columns show. src is recycled, so the caller
         * must not use it afterwards.
         */
        private Bitmap drawBitmapFix(Bitmap src, int width, int height) {
            Bitmap newB = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newB);
            Matrix m = new Matrix();
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            float dx = 0.0f;
            float scale;
            float dy;
            // Compares aspect ratios by cross-multiplying, which avoids division.
            if (srcWidth * height > width * srcHeight) {
                scale = (float) height / srcHeight;
                dy = 0.0f;
                dx = (width - srcWidth * scale) * 0.5f;
            } else {
                scale = (float) width / srcWidth;
                dy = (height - srcHeight * scale) * 0.5f;
            }
            m.setScale(scale, scale);
            m.postTranslate(Math.round(dx), Math.round(dy));
            canvas.drawBitmap(src, m, null);
            src.recycle();
            return newB;
        }

        @SuppressLint("NewApi")
        public boolean updateWallpaper(String homePaperPath, String lockPaperPath) throws IOException {

            Bitmap bitmap = null;
            // The lock wallpaper is set only on Android N (API 24) and later, where FLAG_LOCK
            // exists. It tries the raw format first, then ordinary decoding, and sets the image
            // without scaling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(lockPaperPath) && new File(lockPaperPath).exists()) {

                wallpaperManager = WallpaperManager.getInstance(context);

                bitmap = getBitmap(lockPaperPath);

                if (bitmap == null)
                    bitmap = BitmapFactory.decodeFile(lockPaperPath);
                if (bitmap != null) {
                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                    bitmap.recycle();
                }
            }


            if (!TextUtils.isEmpty(homePaperPath) && new File(homePaperPath).exists()) {
                wallpaperManager = WallpaperManager.getInstance(context);
                bitmap = getBitmap(homePaperPath);

                if (bitmap != null) {
                    DisplayMetrics display = context.getResources().getDisplayMetrics();
                    int screenWidth = display.widthPixels;
                    int screenHeight = display.heightPixels;
                    // The target height is the wallpaper's desired minimum height, not the screen
                    // height.
                    Bitmap newBitmap = drawBitmapFix(bitmap, screenWidth, wallpaperManager.getDesiredMinimumHeight());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(newBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                    } else {
                        wallpaperManager.setBitmap(newBitmap);
                    }
                    if (newBitmap != null) {
                        newBitmap.recycle();
                    }
                    // A successful raw-format load returns here and skips the decode fallback
                    // below.
                    return true;
                }

                // Reached only after the raw read failed, so bitmap is null here and the file is
                // decoded normally.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(homePaperPath);
                }
                if (bitmap != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                    } else {
                        wallpaperManager.setBitmap(bitmap);
                    }
                    bitmap.recycle();
                }
            }

            // Returns true on every normal exit, including when no path exists or no image could
            // be read; only exceptions from WallpaperManager report failure.
            return true;
        }

        /**
         * Draws the drawable at its intrinsic size into a bitmap that is RGB_565 if opaque and
         * ARGB_8888 otherwise, then compresses it to PNG. PNG is lossless, so the quality value
         * 100 has no effect.
         */
        private byte[] drawableToByte(Drawable drawable) {

            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            byte[] result = output.toByteArray();
            try {
                output.close();
            } catch (IOException e) {
            }
            return result;
        }
    }

}
