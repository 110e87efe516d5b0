/*
 * Forwards dp-to-pixel conversion to util.DensityUtil under this object name.
 */
package com.raltetra.bible

import android.content.res.Resources

object Dimens {

    @JvmStatic
    fun dpToPx(res: Resources, dp: Float): Int = com.raltetra.bible.util.DensityUtil.dpToPx(res, dp)
}
