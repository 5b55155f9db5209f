/*
 * Tags a listener method with the events it takes; RUNTIME retention lets reflection see it.
 */
package dssl.client.eventbus;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Subscribe {
    Tags[] tagged();

    enum Tags { Running, Complete, Failed, Disable, Produced, Update }
}
