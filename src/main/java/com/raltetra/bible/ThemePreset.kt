/*
 * Holds one theme's name, colours, resource ids and dark flag, all read through getters. Several
 * pairs return the same field: getBackgroundStyle and backgroundResource, getTextColor and
 * textColor, isDark and isDarkTheme.
 */
package com.raltetra.bible

class ThemePreset(
        private val themeName: String,
        private val background: Int,
        private val backgroundRes: Int,
        private val text: Int,
        private val hint: Int,
        private val icon: Int,
        private val accent: Int,
        private val primary: Int,
        private val toolbarRes: Int,
        private val dark: Boolean) {

    fun getName(): String = themeName

    fun getBackgroundColor(): Int = background

    fun getBackgroundStyle(): Int = backgroundRes

    fun backgroundResource(): Int = backgroundRes

    fun getTextColor(): Int = text

    fun textColor(): Int = text

    fun hintColor(): Int = hint

    fun iconColor(): Int = icon

    fun accentColor(): Int = accent

    fun primaryColor(): Int = primary

    fun toolbarBackground(): Int = toolbarRes

    fun isDark(): Boolean = dark

    fun isDarkTheme(): Boolean = dark

    /**
     * Returns the name, so anything that prints the preset shows its name.
     */
    override fun toString(): String = themeName
}
