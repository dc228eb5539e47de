/*
 * Dims a RelativeLayout by laying a translucent black view over its content, where the platform
 * supports view alpha. getInstance picks the implementation from the API level. Callers use
 * dim(layout, true) to dim and dim(layout, false) to undim. The overlay sits at child index 1,
 * above the content at index 0, and touching it removes it and gives focus back to that content.
 */
package nu.draranor.inbrowser.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class DimOverlay {

    public static DimOverlay getInstance() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new HoneycombDimOverlay() : new PreHoneycombDimOverlay();
    }

    public abstract void dim(final RelativeLayout layout, boolean focus);

    public static class PreHoneycombDimOverlay extends DimOverlay {
        @Override
        public void dim(final RelativeLayout layout, boolean focus) {
            // Pre-Honeycomb we don't have access to the alpha-property, so this is a no-op
        }
    }

    public static class HoneycombDimOverlay extends DimOverlay {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void dim(final RelativeLayout layout, boolean focus) {
            // Whatever child is at index 1 is taken to be the old overlay, so the layout must keep
            // no other view there. This step runs for both focus values, which is how dim(layout,
            // false) undims.
            try {
                // Remove a previous dim view, if any
                layout.removeViewAt(1);
            } catch (NullPointerException ex) {
                // No previous dim view to remove
            }

            if (focus) {
                final View newView = new View(layout.getContext());
                newView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT)
                );
                newView.setBackgroundColor(layout.getResources().getColor(android.R.color.black));
                // Black at alpha 0.7 lets 30% of the content show through. Because the overlay is
                // clickable, it takes the touches meant for the views beneath it.
                newView.setAlpha(.7f);
                newView.setClickable(true);
                newView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (layout != null) {
                            v.clearFocus();
                            // Removal happens on the first touch event the overlay receives, so a
                            // single tap undims.
                            layout.removeView(v);
                            // Set focus on the real content of window again
                            layout.getChildAt(0).requestFocus();
                        }
                        return false;
                    }
                });

                layout.addView(newView, 1); // Add at order/index 1, so it's above content
            }

        }
    }
}
