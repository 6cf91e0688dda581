package com.peltevex.SholawatSyaikhonaMp3Offline262;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 uses four bytes per pixel, twice RGB_565, for full colour and alpha.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Force standard ARGB_8888 bitmap type
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
