/*
 * Lets an object keep its last Glide request and find it again later.
 */
package com.mivorio.dev603083.app835516;

import com.bumptech.glide.request.Request;

/**
 * Holds the image request last made for it.
 */
public interface RequestHolder {
	void setRequest(Request request);

	Request getRequest();
}
