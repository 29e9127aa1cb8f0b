package com.ixlerel.dev30189.app171521;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefers full ARGB_8888 bitmaps over lower-memory formats.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
