/*
 * Shared static slots for pending file-upload callbacks, in single-Uri and Uri-array forms.
 */
package nu.draranor.inbrowser.lib.handler;

import android.net.Uri;
import android.webkit.ValueCallback;

public class UploadHandler {

    public static ValueCallback<Uri> fileuploadCallbackPreKitKat;
    public static ValueCallback<Uri[]> fileuploadCallbackKitKatPlus;

}
