package dssl.client.eventbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a listener method that receives the events posted under any of its tags. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    Tags[] tagged();

    enum Tags { Running, Complete, Failed, Disable, Produced, Update }
}
