/*
 * Configures Glide through the GlideModule hooks: applyOptions asks for ARGB_8888 decoding, which
 * uses more memory per pixel to keep full colour and alpha, and registerComponents adds nothing.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Sets the builder's decode format to PREFER_ARGB_8888.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
