/*
 * Stand-in for the native game engine library that NativeActivity loads on a device: a Robolectric
 * shadow of NativeActivity whose onCreate loads no native code and runs only Activity.onCreate.
 */
package game.conquest.galaxy;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeEngineShadow extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(final Bundle state) {
        reflector(ActivityReflector.class, activity).onCreate(state);
    }

    @ForType(value = Activity.class, direct = true)
    interface ActivityReflector {
        void onCreate(Bundle state);
    }
}
