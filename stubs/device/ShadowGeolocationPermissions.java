// Stand-in for the device's WebView provider behind GeolocationPermissions.getInstance(), which
// Robolectric does not shadow: a Robolectric shadow, registered in robolectric.properties, that
// hands out one plain GeolocationPermissions.
package device;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    private static final GeolocationPermissions INSTANCE = new GeolocationPermissions();

    @Implementation
    protected static GeolocationPermissions getInstance() {
        return INSTANCE;
    }
}
