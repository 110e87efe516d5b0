package com.raltetra.bible

import android.content.res.Resources

fun Resources.dpToPx(dp: Float): Int = dpToPx(this, dp)
