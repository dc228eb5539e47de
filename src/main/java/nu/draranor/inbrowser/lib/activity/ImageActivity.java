/*
 * Shows one image, passed as the intent's data URI, on screen, with a toolbar whose title comes
 * from the optional "title" extra and whose back arrow closes the activity. On Lollipop and later
 * the image is also decoded to pick palette colors for the status bar and the back arrow;
 * otherwise the arrow keeps the primary color. On pause it calls Terminator.onActivityPause only
 * while Terminator.isEnabled() is true.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Strings;

public class ImageActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri image = null;
        // Defaults to empty, so without a title extra the toolbar shows just the leading space.
        String title = "";
        Intent intent = getIntent();
        if (intent.getData() == null) {
            finish();
        } else {
            image = intent.getData();
            // An empty title extra is treated the same as a missing one.
            if (!Strings.isNullOrEmpty(intent.getStringExtra("title"))) {
                title = intent.getStringExtra("title");
            }
        }
        setContentView(R.layout.image_activity);

		// Keeps the display awake while the image is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Toolbar mActionBar = (Toolbar) findViewById(R.id.image_toolbar);
		mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageActivity.this.finish();
			}
		});
		mActionBar.setTitle(" " + title);
		Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.md_nav_back);
		// The primary-color tint goes on first, so the arrow is still tinted if the palette step
		// below is skipped or throws.
		upArrow.setColorFilter(ContextCompat.getColor(this,R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Decodes the full bitmap only to sample its colors; the ImageView loads the URI
				// separately below.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), image);
				Palette palette = Palette.from(bitmap).generate();
				// Without a vibrant swatch the status bar keeps its default color.
				if (palette.getVibrantSwatch() != null) {
					getWindow().setStatusBarColor(palette.getVibrantSwatch().getRgb());
				}
				if (palette.getDarkMutedSwatch()!=null) {
					// The dark-muted color replaces the primary tint on the same drawable.
					upArrow.setColorFilter(palette.getDarkMutedSwatch().getRgb(), PorterDuff.Mode.SRC_ATOP);
					mActionBar.setNavigationIcon(upArrow);
				}
			}
		}catch (Exception e){
			// Tinting is optional; keep the default colors on failure
		}

		// Set on every path, so the arrow appears on older API levels and when palette extraction
		// failed.
		mActionBar.setNavigationIcon(upArrow);
        ImageView imageView = (ImageView) findViewById(R.id.ImageViewer);
        imageView.setImageURI(image);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Terminator.isEnabled()) {
            Terminator.onActivityPause(this);
        }
    }
}
