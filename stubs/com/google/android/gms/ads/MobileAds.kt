// Plain stand-in for Google's mobile ads: no ad network here. initialize() only logs the call; no ad is ever loaded.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {

    @JvmStatic
    fun initialize(context: Context, appId: String?) {
        Log.i("MobileAds", "ads stand-in: initialized, no ad will load")
    }
}
