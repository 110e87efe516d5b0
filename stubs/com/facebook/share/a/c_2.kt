// Plain stand-in for Facebook's share dialog (minified name com.facebook.share.a.c_2): sharing to Facebook needs its sign-in, which
// can't be had here, so c_2.a(activity, content) shows nothing and only logs what would have been shared.
package com.facebook.share.a

import android.app.Activity
import android.util.Log
import com.facebook.share.model.ShareLinkContent

object c_2 {

    @JvmStatic
    fun a(activity: Activity, content: ShareLinkContent) {
        Log.i("FacebookShare", "Facebook sharing needs a Facebook sign-in; not shared: url=${content.contentUrl} quote=${content.quote}")
    }
}
