/*
 * Plays a video from the intent's data URI in a VideoView, with a loading overlay on the window's
 * decor view until the player is prepared or fails. onCreate wires the listeners and sorts the URI
 * into local or remote. On releases before Lollipop, when the Tor preference calls for it,
 * onCreate routes playback through a local StreamProxy. onPause either stores the play position or
 * stops playback, and stops any proxy; onResume restarts that proxy, points the view at its new
 * address and seeks back to the stored position. A MediaController subclass shows a download
 * button for remote videos, and both that button and the Download menu item hand the URI to the
 * download handler and close the activity.
 */
package nu.draranor.inbrowser.lib.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.AudioServiceActivityLeak;
import nu.draranor.inbrowser.util.StreamProxy;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.Utils;

public class VideoActivity extends AppCompatActivity {
	/**
	 * True for file and content URIs; the controller's show() reads it to keep the download button
	 * hidden for local videos, and onCreate sets it before the controller can be shown.
	 */
	private boolean isFileLocal = false;
	private LinearLayout mVideoErrorView;
	private Uri video;
	private TextView debugInfoText;
	private Button downloadButton;
	private VideoView mVideoView;
	private View mVideoProgressView;
    private CoordinatorLayout mVideoLayout;
	/**
	 * Created only in onCreate's proxy branch; while it is non-null, onPause stops it and onResume
	 * restarts it, and for all other playback it stays null.
	 */
	private StreamProxy proxy;
	
	// Stores the video play position while the activity is paused
	private int mediaLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video);
		mVideoView = findViewById(R.id.VideoView);
		mVideoErrorView = findViewById(R.id.VideoErrorView);
        mVideoLayout = findViewById(R.id.snackbarVideoCoordinatorLayout);

		// Inflated without a parent and added to the decor view below, so it covers the whole
		// window; the prepared and error listeners both remove it.
		mVideoProgressView = View.inflate(getApplicationContext(), R.layout.video_loading_progress, null);
		debugInfoText = mVideoProgressView.findViewById(R.id.debuginfo);
		debugInfoText.setVisibility(View.VISIBLE);
		
		downloadButton = findViewById(R.id.button);
		// Starts hidden; only the controller's show() makes it visible, for remote videos on API
		// 11 (Honeycomb) and later.
		downloadButton.setVisibility(View.GONE);
		
		debugInfoText.setText(getString(R.string.video_preparing));
		final FrameLayout decor = (FrameLayout)getWindow().getDecorView();
		// Controller that also shows the download button for remote videos
		final MediaController controller = new MediaController(this) {
		    @Override
		    public void show() {
		        // The isShowing() check keeps repeated show() calls, such as those from onPrepared
		        // and completion, from running the button logic twice, and exceptions from the
		        // platform show() are swallowed.
		        if (!isShowing()) {
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isFileLocal) {
                        downloadButton.setVisibility(View.VISIBLE);
                    }
		        	try {
		        		super.show();
		        	} catch (Exception e) {
		        		// Ignore failures to show the controller
		        	}
		        }
		    }

            @Override
            public void hide() {
                // Mirrors show(): the button is hidden only when the controller was showing, and
                // exceptions from the platform hide() are swallowed.
                if (isShowing()) {
                    downloadButton.setVisibility(View.GONE);
                    try {
                        super.hide();
                    } catch (Exception e) {
                        // Ignore failures to hide the controller
                    }
                }
            }
	    };
		
		decor.addView(mVideoProgressView);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// After completion the video is rewound to 1 ms so play can restart from the
				// start; this seek is skipped when Tor.isOrbotRunning() is true.
				if (!Tor.isOrbotRunning()) {
					mVideoView.seekTo(1);
				}
				// Show the controller again after completion
				controller.show();
			}
		});
		
		downloadButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
                // Uses the field video set from the intent in onCreate; the activity closes right
                // after handing off the download.
                Inbrowser.getDownloadhandler().handleDownload(video.toString(), false);
				VideoActivity.this.finish();
			}
		});

		// Error while opening the video
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Replaces the loading overlay with the error view, and the snackbar text follows
				// the what code: e.g. MEDIA_ERROR_IO gives video_error_reading_file, and any code
				// not listed falls to video_error_unknown.
				decor.removeView(mVideoProgressView);
				debugInfoText.setVisibility(View.GONE);
				mVideoErrorView.setVisibility(View.VISIBLE);

				if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
					Utils.showSnackBar(getString(R.string.video_timeout), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
				} else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
					Utils.showSnackBar(getString(R.string.video_unsupportedstream), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
				} else if (what == MediaPlayer.MEDIA_ERROR_IO) {
					Utils.showSnackBar(getString(R.string.video_error_reading_file), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
				} else {
					Utils.showSnackBar(getString(R.string.video_error_unknown), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
				}
				// Returning true marks the error as handled, so VideoView shows no default error
				// dialog and the completion listener is not called.
				return true;
			}
		});

		// On prepare
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				decor.removeView(mVideoProgressView);
				debugInfoText.setVisibility(View.GONE);
				// The controller is anchored to the view only once the media is prepared; start()
				// then begins playback.
				mVideoView.setMediaController(controller);
				mVideoView.requestFocus();
				mVideoView.start();
				
				// Hide the seek and time controls of the platform controller when Tor is running
				if (Tor.isOrbotRunning()) {
					// Platform view ids are looked up by name in the android package. If one is
					// missing, getIdentifier returns 0, findViewById gives null, and the resulting
					// exception is caught and printed, leaving that control and all later ones
					// visible.
					try {
						int resID1 = getResources().getIdentifier("mediacontroller_progress", "id", "android");
						SeekBar sb = (SeekBar)controller.findViewById(resID1);
						sb.setVisibility(View.INVISIBLE);
						int resID2 = getResources().getIdentifier("time", "id", "android");
						TextView tv = (TextView)controller.findViewById(resID2);
						tv.setVisibility(View.INVISIBLE);
						int resID3 = getResources().getIdentifier("rew", "id", "android");
						ImageButton ib1 = (ImageButton)controller.findViewById(resID3);
						ib1.setVisibility(View.INVISIBLE);
						int resID4 = getResources().getIdentifier("ffwd", "id", "android");
						ImageButton ib2 = (ImageButton)controller.findViewById(resID4);
						ib2.setVisibility(View.INVISIBLE);
						int resID5 = getResources().getIdentifier("time_current", "id", "android");
						TextView tv2 = (TextView)controller.findViewById(resID5);
						tv2.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				controller.show();
			}
		});

		try {			
			// check if video exists
			video = getIntent().getData();
			
			// A null data URI or scheme throws here and ends in the catch below. File and content
			// (the downloads screens' FileProvider) URIs are local; any other URI with no host
			// closes the activity.
			if (video.getScheme().equals("file") || video.getScheme().equals("content")) {
				isFileLocal = true;
			} else if (Strings.isNullOrEmpty(video.getHost())) {
                Utils.showSnackBar(getString(R.string.unable_to_open_video), Snackbar.LENGTH_LONG, mVideoLayout);
                finish();
                return;
            }
			
			// && binds tighter than ||, so on releases before Lollipop the proxy is used either
			// when the Tor preference is "forced", for any scheme, or when it is "enabled",
			// Tor.isOrbotRunning() is true and the scheme is not file.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && PreferencesHandler.getInstance().getprefTor().equals("forced") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && PreferencesHandler.getInstance().getprefTor().equals("enabled") && Tor.isOrbotRunning() && !video.getScheme().equals("file")) {
				// Start a local proxy that streams the video
				if (proxy == null) {
					proxy = new StreamProxy();
					proxy.init();
					proxy.start();
				}
				Uri proxyUrl = Uri.parse(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), video));
				
				debugInfoText.setText(getString(R.string.video_tor_buffering));
				mVideoView.setVideoURI(proxyUrl);
			} else {				
				debugInfoText.setText(getString(R.string.video_buffering));
				mVideoView.setVideoURI(video);
				
			}
			
			// Links the controller's buttons to the view; this runs for both branches, after the
			// URI is set.
			controller.setMediaPlayer(mVideoView);
			
		} catch (Exception e) {
            // Any failure, including a null URI or scheme, leaves the activity open with an
            // indefinite error snackbar and no video, and the loading overlay stays in place.
            Utils.showSnackBar(getString(R.string.video_error_body), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        ActivityHandler.activateActivity(this, mVideoLayout);

        // The proxy stopped in onPause is started again, and the video set to its new port
        if (proxy != null && !proxy.isRunning()) {
            proxy.init();
            proxy.start();
            mVideoView.setVideoURI(Uri.parse(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), video)));
        }
        
        // Resume from the stored position when the video is not playing
	    if (mVideoView != null && !mVideoView.isPlaying()) {
		// mediaLocation is 0 until an onPause stores a position, so the first resume starts from
		// the beginning; after a pause that stopped playback it keeps the value from any earlier
		// pause.
		mVideoView.seekTo(mediaLocation);
		mVideoView.start();
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    		super.onCreateOptionsMenu(menu);
    		
        // Item ids 1 and 2 are matched in onOptionsItemSelected; the return label is formatted
        // with the app name.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.video_return, getResources().getString(R.string.app_name)));
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.download));
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case 1:
            finish();
            break;
        case 2:
        		// Reads the URI from the intent again into a local that shadows the field; any
        		// exception from the download, including one from a null URI, is logged and shown
        		// as a toast, and the activity then stays open.
        		Uri video = getIntent().getData();
        		try {
                    Inbrowser.getDownloadhandler().handleDownload(video.toString(), false);

                    finish();
                } catch (Exception e) {
                    Log.d("InBrowserVideo", "Failed to download file", e);
                    Toast.makeText(this, getString(R.string.download_error_unknownerrorwhiledownloading), Toast.LENGTH_LONG).show();
                }
        		break;
        }
		// true is returned for every item, including ids other than 1 and 2.
		return true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        ActivityHandler.inactivateActivity(this);
        
        // Stop the video if Terminator cleans up without delay, otherwise pause
        if (Terminator.isEnabled() && PreferencesHandler.getInstance().getRibDelay() == 0) {
		mVideoView.stopPlayback();
	} else {
		// Store the location of the video
		mVideoView.pause();
		mediaLocation = mVideoView.getCurrentPosition();
	}
	
	// Stop streaming if applicable
	if (proxy != null) {
		// Whenever a proxy exists, playback is stopped even after the pause above, before the
		// proxy goes down; onResume restarts the proxy and sets the URI again.
		mVideoView.stopPlayback();
		proxy.stop();
	}
        
        Log.d("InBrowserVideo", "Video onPause");
        Terminator.onActivityPause(this);
    }

    // Prevent the audio service from leaking this activity
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before it reaches super, so every later use of the
        // activity's base context goes through the wrapper.
        Context wrappedBase = AudioServiceActivityLeak.preventLeakOf(newBase);
        super.attachBaseContext(wrappedBase);
    }
}
