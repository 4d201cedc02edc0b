/*
 * A Glide module that makes image decoding prefer full-colour bitmaps and adds no further
 * components.
 */
package net.mivorio.dev540217.app699010;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, so a 100x100 image decodes to 40,000 bytes.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The default components serve.
    }
}
