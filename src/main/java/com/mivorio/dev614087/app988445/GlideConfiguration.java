package com.mivorio.dev614087.app988445;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    /**
     * Only the decode format is changed here.
     */
    @Override
    public final void a(GlideBuilder builder)
    {
        // decode images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
