/*
 * Checks that Glide, set up through the module the app's manifest registers, decodes images as
 * ARGB_8888.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheManifestModuleDecodeFormat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDecodeFormat is not public, so it is reached through reflection and made accessible
        // before being called on the Glide singleton.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);

        // Glide's own default is PREFER_RGB_565; the module registered in the manifest changes it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(context)));
    }
}
