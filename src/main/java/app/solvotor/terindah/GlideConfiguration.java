package app.solvotor.terindah;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888 instead of Glide's default lower-memory format, trading
        // memory for colour quality.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
