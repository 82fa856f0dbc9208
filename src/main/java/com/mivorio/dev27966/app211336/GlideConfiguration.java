/*
 * A Glide module that sets the decode format to prefer ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
      // Decode images as ARGB_8888.
      @Override
      public final void applyOptions (Context context, GlideBuilder builder) {
             builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
      }

      /**
       * Left empty, so Glide keeps its default loaders and decoders.
       */
      @Override
      public final void registerComponents (Context context, Glide glide) {
      }
}
