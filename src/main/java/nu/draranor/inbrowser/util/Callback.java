/*
 * Single-method callback that hands back a result of type T.
 */
package nu.draranor.inbrowser.util;

public interface Callback<T> {

    void call(T result);
}
