/*
 * A process-wide publish/subscribe hub: listeners register per event interface class, and
 * sendEvent calls each listener of that class synchronously on the sending thread while holding
 * the shared syncObject lock. Only the six event types added in the constructor have listener
 * lists. registerListener with any other class therefore throws NullPointerException, and
 * sendEvent with one only logs an error.
 */
package nu.draranor.inbrowser.lib.handler;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EventHandler {
    private static EventHandler instance;
    public static Object syncObject = new Object();
    /**
     * Keyed by the event interface class, not by the event object's runtime class, so senders must
     * pass the interface explicitly.
     */
    private final Map<Class, List<EventListener>> listeners = new HashMap();

    public interface Event {
        UUID getId();
    }

    public interface EventListener<T> {
        void onEvent(T event);
    }

    private EventHandler() {
        // add known event types
        synchronized (syncObject) {
            listeners.put(PageTitleUpdateEvent.class, new ArrayList<EventListener>());
            listeners.put(FaviconUpdateEvent.class, new ArrayList<EventListener>());
            listeners.put(ProgressUpdateEvent.class, new ArrayList<EventListener>());
            listeners.put(NewTabEvent.class, new ArrayList<EventListener>());
            listeners.put(FullscreenChangeEvent.class, new ArrayList<EventListener>());
            listeners.put(SnackEvent.class, new ArrayList<EventListener>());
        }
    }

    public static EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public void registerListener(Class eventType, EventListener eventListener) {
        synchronized (syncObject) {
            listeners.get(eventType).add(eventListener);
        }
    }

    public void sendEvent(Class eventClass, Event event) {
        try {
            synchronized (syncObject) {
                List<EventListener> eventListeners = listeners.get(eventClass);
                // Listeners run inside the lock in registration order. An exception from one of
                // them stops delivery to the rest and is only logged. A listener that registers or
                // deregisters during onEvent changes the list being iterated, and that also ends
                // in the same catch.
                for (EventListener eventListener : eventListeners) {
                    eventListener.onEvent(event);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error sending " + eventClass.getName() + " events to subscribers.");
        }
    }

    public void deRegisterListener(EventListener eventListener) {
        synchronized (syncObject) {
            Iterator<List<EventListener>> iterator = listeners.values().iterator();
            while (iterator.hasNext()) {
                // Removes the listener from every event list, so callers need not know its type.
                // List.remove drops one occurrence at a time, so a listener registered twice for a
                // type needs two calls.
                iterator.next().remove(eventListener);
            }
        }
    }

    public interface SnackEvent extends Event {
        String getSnackText();

        String getActionText();

        View.OnClickListener getAction();

        int getDuration();

        View getSnackView();
    }

    public interface FullscreenChangeEvent extends Event {
        boolean useFullscreen();
    }

    public interface NewTabEvent extends Event {
        String getUrl();
    }

    public interface ProgressUpdateEvent extends Event {
        int getProgress();
    }

    public interface FaviconUpdateEvent extends Event {
        Bitmap getIcon();

        String getTitle();

        String getUrl();
    }

    public interface PageTitleUpdateEvent extends Event {
        String getTitle();
    }
}
