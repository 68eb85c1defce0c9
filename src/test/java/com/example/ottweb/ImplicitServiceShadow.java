package com.example.ottweb;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Android takes implicit service intents below Lollipop, where the app's targetSdk is; Robolectric always refuses them. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceShadow extends ShadowContextImpl {
    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
