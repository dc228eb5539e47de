/*
 * Leaves onPause empty, so pausing does nothing for this client.
 */
package nu.draranor.inbrowser.lib.chromeclient;

public class PreEclairInbrowserWebChromeClient extends InbrowserWebChromeClient {

    @Override
    public void onPause() {
    }

}
