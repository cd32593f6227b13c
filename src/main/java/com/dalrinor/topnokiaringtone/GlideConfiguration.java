package com.dalrinor.topnokiaringtone;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Always assigns PREFER_ARGB_8888, whatever the builder held before.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
