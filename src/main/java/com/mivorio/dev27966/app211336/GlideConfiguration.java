package com.mivorio.dev27966.app211336;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
      // Decode images as ARGB_8888.
      @Override
      public final void a (f_2 builder) {
             // Overwrites any decode format set earlier on this builder.
             builder.g = DecodeFormat.PREFER_ARGB_8888;
      }
}
