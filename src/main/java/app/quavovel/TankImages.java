/*
 * Holds the decoded bitmaps for one widget's draw: the background, the fish bitmaps keyed by image
 * name, and the glass layer. The map is stored as given, not copied.
 */
package app.quavovel;

import android.graphics.Bitmap;

import java.util.Map;

/** The decoded images of one widget: background, fish by image name and the glass layer. */
public final class TankImages {
    private final Bitmap background;
    private final Map<String, Bitmap> fishBitmaps;
    private final Bitmap glassBitmap;

    public TankImages(Bitmap background, Map<String, Bitmap> fishBitmaps, Bitmap glassBitmap) {
        this.background = background;
        this.fishBitmaps = fishBitmaps;
        this.glassBitmap = glassBitmap;
    }

    public Bitmap getBackground() {
        return background;
    }

    public Map<String, Bitmap> getFishBitmaps() {
        return fishBitmaps;
    }

    public Bitmap getGlassBitmap() {
        return glassBitmap;
    }
}
