package com.mivorio.dev603083.app835516;

import com.bumptech.glide.f.b_2;

/**
 * Holds the image request last made for it.
 */
public interface RequestHolder {
	void setRequest(b_2 request);

	b_2 getRequest();
}
