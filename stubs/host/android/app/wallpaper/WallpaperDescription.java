// Stand-in (test host only): Robolectric's wallpaper shadow refers to this API 36 class, which
// the SDK 35 host lacks; without it WallpaperManager cannot load.
package android.app.wallpaper;

import android.util.SparseArray;

public final class WallpaperDescription {
    public SparseArray<android.graphics.Rect> getCropHints() {
        return new SparseArray<>();
    }
}
