/*
 * Supplies three fixed theme presets keyed by name and resolves the active one from the name
 * stored in App preferences under App.themeKey. Every derived value, such as dark mode, dialog
 * color and accent, calls currentTheme() anew, so it follows the latest setTheme() without
 * caching.
 */
package com.raltetra.bible

import android.graphics.Color
import com.afollestad.materialdialogs.Theme

class AppSettings {

    /**
     * Built on first access; the linked map keeps Day, Night, Sepia order for getThemes().
     */
    private val themes: LinkedHashMap<String, ThemePreset> by lazy {
        linkedMapOf(
                DAY to ThemePreset(DAY, Color.parseColor("#FAFAFA"), R.drawable.theme_bg_day,
                        Color.parseColor("#212121"), Color.parseColor("#8A8A8A"), Color.parseColor("#FFFFFF"),
                        Color.parseColor("#FF4081"), Color.parseColor("#3F51B5"), R.drawable.toolbar_bg_day, false),
                NIGHT to ThemePreset(NIGHT, Color.parseColor("#121212"), R.drawable.theme_bg_night,
                        Color.parseColor("#E0E0E0"), Color.parseColor("#8C8C8C"), Color.parseColor("#E0E0E0"),
                        Color.parseColor("#FFB74D"), Color.parseColor("#90A4AE"), R.drawable.toolbar_bg_night, true),
                SEPIA to ThemePreset(SEPIA, Color.parseColor("#F4ECD8"), R.drawable.theme_bg_sepia,
                        Color.parseColor("#5B4636"), Color.parseColor("#A08C78"), Color.parseColor("#FFFFFF"),
                        Color.parseColor("#C0672B"), Color.parseColor("#795548"), R.drawable.toolbar_bg_sepia, false)
        )
    }

    fun getThemes(): Map<String, ThemePreset> = themes

    /**
     * An unknown or missing stored name falls back to the Day preset.
     */
    fun currentTheme(): ThemePreset =
            themes[App.instance.preferences.getString(App.themeKey, DAY)] ?: themes.getValue(DAY)

    /**
     * Stores getName(), which must equal a map key for currentTheme() to find the preset again;
     * otherwise Day is used.
     */
    fun setTheme(theme: ThemePreset) {
        App.instance.preferences.edit().putString(App.themeKey, theme.getName()).apply()
    }

    /**
     * Renamed on the JVM to avoid clashing with the isDarkTheme() function below.
     */
    @get:JvmName("isDarkThemeValue")
    val isDarkTheme: Boolean
        get() = currentTheme().isDark()

    fun isDarkTheme(): Boolean = isDarkTheme

    fun isLightTheme(): Boolean = !isDarkTheme

    val isDayMode: Boolean
        get() = !isDarkTheme

    val dialogColor: Int
        get() = if (isDarkTheme) Color.parseColor("#E0E0E0") else Color.parseColor("#212121")

    fun dialogTheme(): Theme = if (isDarkTheme) Theme.DARK else Theme.LIGHT

    fun linkColor(): Int = currentTheme().accentColor()

    fun getAccentColor(): Int = currentTheme().accentColor()

    fun lookup(key: String): String? = App.instance.preferences.getString(key, null)

    companion object {
        const val DAY = "Day"
        const val NIGHT = "Night"
        const val SEPIA = "Sepia"
    }
}
