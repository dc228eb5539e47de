/*
 * Reads the default display's size in pixels once, in getInstance, and keeps it; the values do not
 * follow a later rotation, so a new instance is needed after one.
 */
package nu.draranor.inbrowser.util;

import android.graphics.Point;
import android.view.WindowManager;

/**
 * The size of the default display in pixels.
 */
public class DisplaySize {

    private final int width;
    private final int height;

    private DisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static DisplaySize getInstance(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new DisplaySize(size.x, size.y);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
