/*
 * Single-method callback receiving a result of type T, shaped exactly like Callback.
 */
package nu.draranor.inbrowser.util;

public interface SuggestionsCallback<T> {

    void call(T result);
}
