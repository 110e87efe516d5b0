// Plain stand-in for Facebook's link share content: sharing to Facebook needs its sign-in, which can't be had here. It only holds
// what the caller builds (Builder().setContentUrl(uri).d(quote).build()) for the share dialog stand-in (com.facebook.share.a.c_2).
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?) {

    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null

        fun setContentUrl(uri: Uri?): Builder {
            contentUrl = uri
            return this
        }

        fun d(quote: String?): Builder {
            this.quote = quote
            return this
        }

        fun build(): ShareLinkContent = ShareLinkContent(contentUrl, quote)
    }
}
