/*
 * Delivers events to listener objects by reflection. post walks the public methods of every
 * subscribed listener and calls each one whose @Subscribe tags include the posted tag, passing it
 * the event. One shared window serves the cloud: Cloud posts to it, and screens subscribe to it
 * and unsubscribe from it.
 */
package dssl.client.events;

import android.os.Handler;
import android.os.Looper;

import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionWindow {
    private static final SubscriptionWindow cloudSubscription = new SubscriptionWindow();

    /**
     * A concurrent set lets subscribe and unsubscribe run while another thread iterates in post; a
     * listener added twice is held only once.
     */
    private final Set<Object> listeners = ConcurrentHashMap.newKeySet();

    public static SubscriptionWindow getCloudSubscription() {
        return cloudSubscription;
    }

    public void subscribe(Object listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Object listener) {
        listeners.remove(listener);
    }

    public void post(Subscribe.Tags tag, Object event) {
        for (Object listener : listeners) {
            // getMethods returns public methods only, inherited ones included, so a non-public
            // handler is never called; a handler must take the event as its single parameter, or
            // invoke throws IllegalArgumentException.
            for (Method method : listener.getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || !Arrays.asList(subscribe.tagged()).contains(tag)) {
                    continue;
                }
                Runnable delivery = () -> {
                    // Skips a listener that unsubscribed while the event waited for the main thread.
                    if (listeners.contains(listener)) {
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            // An exception thrown by the handler arrives wrapped in
                            // InvocationTargetException and is rethrown here, on whichever thread
                            // runs the delivery.
                            throw new IllegalStateException(e);
                        }
                    }
                };
                // A @UiThread handler posted from a worker thread runs later on the main looper;
                // without the annotation, or when post is called on the main thread, it runs at
                // once on the caller's thread.
                if (method.isAnnotationPresent(UiThread.class) && Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(delivery);
                } else {
                    delivery.run();
                }
            }
        }
    }
}
