/*
 * Registered as a Glide module, it makes Glide decode bitmaps as ARGB_8888.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Force standard ARGB_8888 bitmap type
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No components are registered, so Glide's own loaders stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
