/*
 * Static helpers used across the browser: readable file sizes, string shortening, file renaming,
 * snackbar requests posted through EventHandler, drawable-to-bitmap conversion and scaling, and
 * splitting of the custom locale preference. It also covers analytics events logged only by beta
 * builds, and extra request headers built from user preferences. The locale splitters feed
 * generateHeaders, and setCustomLogEvent needs BrowserVersion to have been initialized.
 */
package nu.draranor.inbrowser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;

public class Utils {

    public static String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;

        // Sizes under 1 MiB are still shown in KB: 512 gives "0.50 KB" and 1536 gives "1.50 KB".
        // Sizes of 1 TiB and above give an empty string.
        if (size < sizeMb)
            return df.format(size / sizeKb) + " KB";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " MB";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " GB";

        return "";
    }

    public static String abbreviateString(String input, int length) {
        if (input.length() > length) {
            // Keeps length - 2 characters and appends " ...", so length 10 on a 15-character input
            // yields 12 characters. A length below 2 makes substring throw.
            input = input.substring(0, length - 2) + " ...";
        }
        return input;
    }

    public static boolean renameFile(File from, File to) {
        // Short-circuits, so renameTo is only tried when both the source and its parent directory
        // exist. A missing source returns false.
        return from.getParentFile().exists() && from.exists() && from.renameTo(to);
    }

    public static void showSnackBar(final String snacktext, final int duration,
                                    final View snackview) {
        // Only posts a SnackEvent, which whatever listens for that event then displays. The
        // action, action text and id are always null.
        EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,
                new EventHandler.SnackEvent() {
                    @Override
                    public String getSnackText() {
                        return snacktext;
                    }

                    @Override
                    public View.OnClickListener getAction() {
                        return null;
                    }

                    @Override
                    public int getDuration() {
                        return duration;
                    }

                    @Override
                    public String getActionText() {
                        return null;
                    }

                    @Override
                    public UUID getId() {
                        return null;
                    }

                    @Override
                    public View getSnackView() {
                        return snackview;
                    }
                });
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A BitmapDrawable returns its existing bitmap without drawing anything.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        // Drawables with no intrinsic size, such as a ColorDrawable, report -1. Clamping to 1
        // gives a 1x1 bitmap, since createBitmap rejects sizes of zero or less.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Drawable resizeDrawable(Drawable image, Float scale, Context context) {
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        // Casting truncates, so a 45x45 image at scale 0.5 becomes 22x22. A null scale throws when
        // unboxed.
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);

        Bitmap bitmapOrg = drawableToBitmap(image);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, true);
        return new BitmapDrawable(context.getResources(), resizedBitmap);
    }

    public static String getCountryFromCustomLocale(String longLocale) {
        String locale = "en_US";

        try {
            // E.g. "de_DE" gives "de" and "auto" gives "". A value without "_", or null, throws
            // inside the try and leaves the default "en_US".
            locale = (longLocale.equals(
                    "auto")) ? "" : longLocale.split(
                    "_")[1].toLowerCase();
        } catch (Exception ex) {

        }
        return locale;
    }

    public static String getLanguageFromCustomLocale(String longLocale) {
        String locale = "en";

        try {
            // E.g. "pt_BR" gives "pt", "fr" gives "fr" and "auto" gives "en". A null value falls
            // back to "en" through the caught exception.
            locale = (longLocale.equals(
                    "auto")) ? "en" : longLocale.split(
                    "_")[0].toLowerCase();
        } catch (Exception ex) {

        }
        return locale;
    }

    public static void setCustomLogEvent(final String eventName, final Map<String, String> customParams) {

        // getVersion runs outside the try, so calling this before BrowserVersion.Initalize throws
        // IllegalStateException. Non-beta builds log nothing, and Answers failures are swallowed.
        if (BrowserVersion.getVersion() == BrowserVersion.Version.BETA) {
            try {
                CustomEvent event = new CustomEvent(eventName);

                if (customParams != null && customParams.size() > 0) {
                    for (Map.Entry entry : customParams.entrySet()) {
                        event.putCustomAttribute((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                Answers.getInstance().logCustom(event);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Builds a new map on each call. Accept-Language and Content-Language carry only the language
     * part of the custom locale, so "de_DE" sends "de", and with "auto" neither header is set. DNT
     * is "1" only when that preference is on.
     */
    public static Map<String, String> generateHeaders() {
        final Map<String, String> extraHeaders = new HashMap<>();

        extraHeaders.put("X-Requested-With", "");

        if (!PreferencesHandler.getInstance().getCustomUserLocale().equals("auto")) {
            extraHeaders.put("Accept-Language", getLanguageFromCustomLocale(
                    PreferencesHandler.getInstance().getCustomUserLocale()));

            extraHeaders.put("Content-Language", getLanguageFromCustomLocale(
                    PreferencesHandler.getInstance().getCustomUserLocale()));
        }

        if (PreferencesHandler.getInstance().getPrefDNT()) {
            extraHeaders.put("DNT", "1");
        }

        return extraHeaders;
    }
}
