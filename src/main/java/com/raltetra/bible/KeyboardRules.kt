/*
 * A custom keyboard is needed exactly when BibleUtils says the Bible uses Ethiopic script.
 */
package com.raltetra.bible

object KeyboardRules {
    @JvmStatic
    fun needsCustomKeyboard(bible: Bible?): Boolean = BibleUtils.usesEthiopicScript(bible)
}
