/*
 * Keeps a list of listeners, held strongly or through References, and calls them in order when its
 * Source raises. Only Source creates an Event, and raise passes straight to dispatch. A removal,
 * whether a listener removes one during dispatch or dispatch finds a cleared reference, shifts the
 * dispatch index so no listener is skipped or called twice.
 */
package com.obririo.tinychat.os;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Event {

    private Event() {
    }

    /**
     * Position of the dispatch loop; removeAt adjusts it to keep the loop aligned.
     */
    private int dispatchIndex;

    private List<Object> listeners = new ArrayList<>(); // Object (Listener / Reference<Listener>)

    public Listener add(Listener listener) {
        AppUtils.checkState(listener != null);
        listeners.add(listener);
        return listener;
    }

    /**
     * The listener stays registered only while something else holds it strongly; once the
     * reference is cleared, dispatch drops the entry.
     */
    public Listener addWeak(Listener listener) {
        AppUtils.checkState(listener != null);
        WeakReference<Listener> weakReference = new WeakReference<Listener>(listener);
        addReference(weakReference);
        return listener;
    }

    public Reference<Listener> addReference(Reference<Listener> reference) {
        AppUtils.checkState(reference != null);
        listeners.add(reference);
        return reference;
    }

    /**
     * Matches by identity against plain entries and against reference referents, removing the
     * first match. Returns false for null or a cleared reference; any other type throws
     * IllegalStateException.
     */
    public boolean remove(Object listener) {
        Listener targetListener = resolveListener(listener);
        if (targetListener == null) return false;

        for (int i = 0; i < listeners.size(); i++) {
            if (matches(targetListener, listeners.get(i))) {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    private Listener resolveListener(Object listener) {
        if (listener == null) return null;
        Listener result;

        result = AppUtils.castIfInstance(Listener.class, listener);
        if (result != null) return result;

        Reference reference = AppUtils.castIfInstance(Reference.class, listener);
        if (reference != null) return (Listener) reference.get();

        throw new IllegalStateException();
    }

    private boolean matches(Listener one, Object something) {
        if (one == null) return false;
        if (something == null) return false;

        Listener result;

        result = AppUtils.castIfInstance(Listener.class, something);
        if (result != null) return one == result;

        Reference reference = AppUtils.castIfInstance(Reference.class, something);
        if (reference != null) return one == (reference.get());

        throw new IllegalStateException();
    }

    private void removeAt(int index) {
        // keep the running dispatch loop on the next unvisited listener
        if (index <= dispatchIndex) {
            // Example: while dispatching index 2, removing entry 0 sets this to 1, and the loop's
            // increment lands on 2, the entry that was 3.
            --dispatchIndex;
        }
        listeners.remove(index);
    }

    private void dispatch(Object sender, Object data) {
        for (dispatchIndex = 0; dispatchIndex < listeners.size(); ++dispatchIndex) {

            Object current = listeners.get(dispatchIndex);
            Listener listener = resolveListener(current);
            if (listener != null) {
                listener.onEvent(sender, this, data);
            } else {
                // The cleared entry is pruned, and removeAt steps the index back so the next entry
                // isn't skipped.
                removeAt(dispatchIndex);
            }
        }
    }

    public static class Source {
        public Event event = new Event();

        public void raise(Object sender, Object data) {
            event.dispatch(sender, data);
        }
    }

    public interface Listener {
        void onEvent(Object sender, Event event, Object data);
    }
}
