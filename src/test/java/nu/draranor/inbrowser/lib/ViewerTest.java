package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import nu.draranor.inbrowser.lib.activity.ImageActivity;
import nu.draranor.inbrowser.lib.activity.VideoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private Application app;
    private File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        folder = Storage.prepare(true);
    }

    /**
     * Robolectric's ImageDecoder has no SDK 35 file-descriptor entry (ImageView.setImageURI reads
     * content and file URIs through it); this one reads the descriptor as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], source);
        }
    }

    // The image viewer shows the image given as data (the downloads screen's content
    // URI) under its title; the back arrow closes it, and without data it closes at once.
    @Test
    @Config(shadows = FdImageDecoder.class)
    public void imageViewerShowsTheImageWithItsTitle() throws Exception {
        Browser.start(null);
        File file = new File(folder, "photo.png");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        Uri uri = FileProvider.getUriForFile(app, "nu.draranor.inbrowser.provider", file);

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class,
                new Intent(app, ImageActivity.class).setData(uri).putExtra("title", "photo.png")).setup().get();
        Toolbar bar = viewer.findViewById(R.id.image_toolbar);
        assertEquals(" photo.png", bar.getTitle().toString());
        ImageView image = viewer.findViewById(R.id.ImageViewer);
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
        assertEquals(3, image.getDrawable().getIntrinsicHeight());
        assertFalse(viewer.isFinishing());
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(viewer.isFinishing());

        ImageActivity empty = Robolectric.buildActivity(ImageActivity.class,
                new Intent(app, ImageActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }

    // The player plays a page's video; its download button and the menu's Download item
    // offer the video for download and close the player.
    @Test
    public void videoPlayerPlaysAndOffersTheDownload() {
        Browser.start(null);
        String url = "http://127.0.0.1:9/media/clip.mp4";
        VideoActivity player = player(Uri.parse(url));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.VideoView));
        assertEquals(url, video.getVideoURIString());
        View download = player.findViewById(R.id.button);
        assertEquals(View.GONE, download.getVisibility());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertTrue(player.isFinishing());
        assertEquals("Download /clip.mp4?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        player = player(Uri.parse(url));
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        assertEquals("Return to InBrowser", menu.findItem(1).getTitle().toString());
        assertEquals("Download", menu.findItem(2).getTitle().toString());
        ShadowDialog.reset();
        shadowOf(player).clickMenuItem(2);
        assertTrue(player.isFinishing());
        assertEquals("Download /clip.mp4?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    // A downloaded video (the downloads screen's content URI) plays without the download
    // button; a playback error shows the error view; an address without host closes the player.
    @Test
    public void videoPlayerOnLocalFilesErrorsAndBadAddresses() throws Exception {
        ActivityController<Inbrowser> browser = Browser.start(null);
        Inbrowser.mStartingActivity = true; // as the downloads screen sets it before it opens the player
        browser.pause();
        Uri uri = FileProvider.getUriForFile(app, "nu.draranor.inbrowser.provider",
                Storage.write(new File(folder, "clip.mp4"), "x"));
        VideoActivity player = player(uri);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.VideoView));
        assertEquals(uri.toString(), video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.button).getVisibility());

        video.getOnErrorListener().onError(null, -1004, 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.VideoErrorView).getVisibility());
        Browser.settle(50);
        assertNotNull(Storage.snackbar(player, app.getString(R.string.video_error_reading_file)));

        assertTrue(player(Uri.parse("about:blank")).isFinishing());
    }

    private VideoActivity player(Uri video) {
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).setData(video)).setup().get();
    }
}
