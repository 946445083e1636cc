// Stand-in for the Glide image library's request type (obfuscated com.bumptech.glide.f.b_2,
// request.Request): the code only stores and returns it, so a plain interface.
package com.bumptech.glide.f;

public interface b_2 {
}
