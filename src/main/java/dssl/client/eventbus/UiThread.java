/*
 * Marks a listener method that SubscriptionWindow must call on the main thread.
 */
package dssl.client.eventbus;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface UiThread {
}
