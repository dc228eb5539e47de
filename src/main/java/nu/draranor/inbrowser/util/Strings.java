/*
 * Null-or-empty tests. The CharSequence overload compares its toString form, so any CharSequence
 * type works.
 */
package nu.draranor.inbrowser.util;

public class Strings {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.equals("");
    }

    public static boolean isNullOrEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.toString().equals("");
    }
}
