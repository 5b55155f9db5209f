/*
 * Destinations are singletons compared by identity, as MainActivity.navigateTo does with ==; the
 * private constructor keeps INSTANCE the only instance.
 */
package dssl.client.navigation;

public final class NavigationUtils {
    public abstract static class Destination {
        /** The cloud's registration forms. */
        public static final class CloudRegistrationForms extends Destination {
            public static final CloudRegistrationForms INSTANCE = new CloudRegistrationForms();

            private CloudRegistrationForms() {
            }
        }
    }
}
