// Stand-in (test host only): Robolectric's WallpaperManager keeps the images that are set but
// cannot hand them back as drawables; the phone's wallpaper manager does.
package com.cydalin.mobilego.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class PhoneWallpaper extends ShadowWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        return drawable(WallpaperManager.FLAG_SYSTEM);
    }

    @Implementation
    protected Drawable getBuiltInDrawable(int which) {
        return drawable(which);
    }

    private Drawable drawable(int which) {
        Bitmap bitmap = getBitmap(which);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }
}
