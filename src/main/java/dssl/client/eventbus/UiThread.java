package dssl.client.eventbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A @Subscribe method marked with this receives its events on the main thread. */
@Retention(RetentionPolicy.RUNTIME)
public @interface UiThread {
}
