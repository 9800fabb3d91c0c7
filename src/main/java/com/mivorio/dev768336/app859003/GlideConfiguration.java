package com.mivorio.dev768336.app859003;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 options) {
		// Decode images as ARGB_8888
		options.g = DecodeFormat.PREFER_ARGB_8888;
	}


}
