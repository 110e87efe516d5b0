package com.raltetra.bible.util

import android.graphics.Color
import android.support.v4.graphics.ColorUtils
import com.raltetra.bible.ThemePreset

object Shadows {

    @JvmStatic
    fun shadowColor(textColor: Int, theme: ThemePreset?): Int {
        val light = ColorUtils.calculateLuminance(textColor) > 0.5
        val alpha = if (theme?.isDark() == true) 0xCC else 0x99
        return if (light) Color.argb(alpha, 0, 0, 0) else Color.argb(alpha, 255, 255, 255)
    }
}
