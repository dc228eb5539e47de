/*
 * Shows snack messages sent through EventHandler on whichever activities are currently active.
 * activateActivity creates one SnackEventEventListener per activity, registers it for SnackEvent
 * and records it in a static map keyed by the activity. inactivateActivity deregisters that
 * listener and forgets it. Each registered listener handles every SnackEvent, so with two
 * activities active a single event is shown by both.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import nu.draranor.inbrowser.lib.R;

public class ActivityHandler {
    /**
     * One listener per activity; the key check in activateActivity stops a second call for the
     * same activity from registering a duplicate.
     */
    private static HashMap<Activity, SnackEventEventListener> snackEventMap = new HashMap<>();
    private static final Object syncObject = new Object();

    public static void activateActivity(Activity activity, View rootView) {
        // A null rootView skips activation entirely, because the listener uses that view as its
        // fallback anchor and toast context.
        if (rootView != null && !snackEventMap.containsKey(activity)) {
            SnackEventEventListener snackEventEventListener = new SnackEventEventListener(rootView);
            EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class,
                    snackEventEventListener);
            synchronized (syncObject) {
                snackEventMap.put(activity, snackEventEventListener);
            }
        }
    }

    public static void inactivateActivity(Activity activity) {
        // Calling this for an activity that was never activated, or calling it twice, does
        // nothing.
        if (snackEventMap.containsKey(activity)) {
            EventHandler.getInstance().deRegisterListener(snackEventMap.get(activity));
            synchronized (syncObject) {
                snackEventMap.remove(activity);
            }
        }
    }

    private static class SnackEventEventListener implements EventHandler.EventListener<EventHandler.SnackEvent> {
        private final View rootView;

        public SnackEventEventListener(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public void onEvent(EventHandler.SnackEvent event) {
            // The event's own view, when given, replaces the activity root view as the snackbar
            // anchor; the toast path below still takes its context from rootView.
            View attachSnackToView = rootView;
            if (event.getSnackView() != null) {
                attachSnackToView = event.getSnackView();
            }
            // below API 11 fall back to a toast instead of a snackbar
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Toast.makeText(rootView.getContext(), event.getSnackText(), Toast.LENGTH_SHORT).show();
            } else {
                Snackbar snackbar;
                // Between HONEYCOMB and LOLLIPOP the text color and background are set by hand: a
                // span from 0 to the text length colors every character, and the background color
                // goes on the snackbar's view.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ForegroundColorSpan whiteSpan = new ForegroundColorSpan(attachSnackToView.getContext().getResources().getColor(R.color.white));
                    SpannableStringBuilder snackbarText = new SpannableStringBuilder(event.getSnackText());
                    snackbarText.setSpan(whiteSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    snackbar = Snackbar.make(attachSnackToView, snackbarText, event.getDuration());
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(attachSnackToView.getContext().getResources().getColor(R.color.snackbar_background));
                } else {
                    snackbar = Snackbar.make(attachSnackToView, event.getSnackText(), event.getDuration());
                }
                // Without an OnClickListener no action button is added, but the action text color
                // is still set either way.
                if (event.getAction() != null) {
                    snackbar.setAction(event.getActionText(), event.getAction());
                }
                snackbar.setActionTextColor(attachSnackToView.getContext().getResources().getColor(R.color.accentColor));
                snackbar.show();
            }
        }
    }
}
