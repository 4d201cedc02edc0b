package net.mivorio.dev540217.app699010;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Decoded images use 32-bit ARGB_8888, four bytes per pixel, rather than a lower-memory
        // format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
