/*
 * Builds the Glide singleton for the Robolectric application and reads back its decode format,
 * which shows whether the app's own configuration module was applied when Glide was set up.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The getter is not public, so reflection opens it before it is invoked on the instance.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        // Glide 3.7.0 defaults to PREFER_RGB_565; only GlideConfiguration sets ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
