package nu.draranor.inbrowser.util;

/**
 * Looks up a running process through NetCipher, first with pidof, then with ps.
 */
public class TorServiceUtils {

    /**
     * Returns the process id of the command, or -1 when it is not running.
     */
    public static int findProcessId(String command) {
        int procId = -1;
        try {
            procId = info.guardianproject.netcipher.proxy.TorServiceUtils.findProcessIdWithPidOf(command);
        } catch (Exception e) {
            procId = -1;
        }
        if (procId == -1) {
            try {
                procId = info.guardianproject.netcipher.proxy.TorServiceUtils.findProcessIdWithPS(command);
            } catch (Exception e) {
                procId = -1;
            }
        }
        return procId;
    }
}
