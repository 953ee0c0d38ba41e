/*
 * Part of the phone's stand-in, not of the app. On a phone the system class loader holds the
 * framework, so the support library's Resources wrapper (made with the system class loader)
 * inflates framework drawables named by class, such as the spinner of a ProgressDialog. Under
 * Robolectric the framework lives in the sandbox's class loader instead: this shadow, named in
 * robolectric.properties, hands drawable inflation that class loader.
 */
package stubs;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

@Implements(Resources.class)
public class PhoneResources extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected DrawableInflater getDrawableInflater() {
        return new DrawableInflater(resources, Resources.class.getClassLoader());
    }
}
