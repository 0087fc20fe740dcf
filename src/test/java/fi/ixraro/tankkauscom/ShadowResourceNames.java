/*
 * Replaces Resources.getIdentifier wherever this shadow is loaded, and keeps all other Resources
 * behaviour from ShadowResources as it is.
 */
package fi.ixraro.tankkauscom;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Android's getIdentifier takes a name written as a reference, "@drawable/logo",
 * and Robolectric's port of it does not, so the '@' is dropped before it looks. Registered in
 * robolectric.properties.
 */
@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {

    @RealObject
    private Resources real;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // The reflector calls the real method rather than this shadow, so there is no recursion.
        // Names without a leading '@' pass through unchanged.
        return reflector(ResourcesReflector.class, real)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        /**
         * Direct sends the call to the real implementation and skips every shadow.
         */
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
