package dssl.client.eventbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    Tags[] tagged();

    enum Tags { Running, Complete, Failed, Disable, Produced, Update }
}
